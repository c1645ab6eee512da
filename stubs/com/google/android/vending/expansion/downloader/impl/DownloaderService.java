// Stand-in for the Play APK-expansion downloader library (not served), plain stand-in: the
// service its subclass configures. It downloads nothing; the expansion file is put in place by hand.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service {
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
