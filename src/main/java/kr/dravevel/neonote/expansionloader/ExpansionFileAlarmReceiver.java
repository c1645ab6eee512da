package kr.dravevel.neonote.expansionloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Receives the downloader library's alarms and restarts the expansion file download if it is
 * still needed.
 */
public class ExpansionFileAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ExpansionFileDownloadService.class);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
