package kr.dravevel.neonote.expansionloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Supplies the downloader library with the licensing key, the salt and the alarm receiver for the
 * expansion file.
 */
public class ExpansionFileDownloadService extends DownloaderService {
    // You must use the public key belonging to your publisher account
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // You should also modify this salt
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        // The same array is returned on every call, so callers share one instance.
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // Passed by class name so the library can target this receiver with its alarms.
        return ExpansionFileAlarmReceiver.class.getName();
    }
}
