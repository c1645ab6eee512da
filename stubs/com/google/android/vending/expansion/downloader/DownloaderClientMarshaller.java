// Stand-in for the Play APK-expansion downloader library (not served), plain stand-in: nothing is
// ever downloaded (the expansion file is put in place by hand), so no download is required.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
            throws NameNotFoundException {
        return NO_DOWNLOAD_REQUIRED;
    }
}
