package kr.dravevel.evernote;

import android.content.Context;
import android.util.Log;

import com.evernote.client.android.EvernoteSession;

import java.io.File;

/**
 * Static configuration for the Evernote session and local storage.
 */
public class EvernoteSetting {
    // 에버노트를 사용하려면 에버노트에 개발자 등록을 해야하고
    // consumer 정보를 받아야 하는데 그때 받은 consumer key 값을 사용해야 함
    //제공받은 키값 입력해야 함 1
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_KEY_MOLESKINE_NOTES = "YOUR_MOLESKINE_CONSUMER_KEY";
    //제공받은 키값 입력해야 함 2
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    private static final String CONSUMER_SECRET_MOLESKINE_NOTES = "YOUR_MOLESKINE_CONSUMER_SECRET";
    private static String TAG = "[EvernoteSetting]";

    /**
     * Has to be set before any session is created or any callback runs, since both use it.
     */
    public static Context context;
    // Set to either Production or Sandbox depending on the target server
	private static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;

    public static EvernoteSession.EvernoteService getEvernoteSession() {
        return EVERNOTE_SERVICE;
    }

    /**
     * Returns the "evernote" folder under the app's external files directory, creating it on first
     * use.
     */
    final public static File getEvernoteFile(Context mContext) {
        mContext.getExternalFilesDir(null);
        File folder = new File(mContext.getExternalFilesDir(null), "evernote");
        if (!folder.exists()) {
            folder.mkdirs();
            Log.d(TAG, TAG + folder + " 생성");
        }
        return folder;
    }

    /**
     * The key and secret here are the ones passed to EvernoteSession.getInstance.
     */
    public static String getConsumerKey() {
        return CONSUMER_KEY;
    }
    public static String getConsumerSecret() {
        return CONSUMER_SECRET;
    }
}
