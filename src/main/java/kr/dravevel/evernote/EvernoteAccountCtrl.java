/*
 * Keeps one shared Evernote session for the app and handles sign-in, sign-out, account checks and
 * a one-time lookup of the user name. The session sits in a public static field and is built
 * lazily from the key, secret and service returned by EvernoteSetting, using
 * EvernoteSetting.context, so that context must be set before any method that may build it. Login,
 * getEvernoteSession and CheckAccount each build the session when it is missing, while Logout and
 * getUserName do nothing without one. Logout always clears the stored user name, and for a
 * logged-in session it also empties the sync controller's pending contents and broadcasts a sync
 * event with type 0.
 */
package kr.dravevel.evernote;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.User;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;

import kr.dravevel.neonote.util.PrefHelper;

public class EvernoteAccountCtrl {

    private static String TAG = "[EvernoteAccountCtrl]";

    private static EvernoteAccountCtrl mEvernoteAccountCtrl;
    /**
     * Public and static, so code outside this class can read it directly; Login, Logout,
     * getUserName and CheckAccount use the field itself rather than getEvernoteSession.
     */
    public static EvernoteSession mEvernoteSession;

    /**
     * Lazy singleton; synchronized so two threads cannot each build an instance on first use.
     */
    public static synchronized EvernoteAccountCtrl getInstance() {
        if (mEvernoteAccountCtrl == null) {
            mEvernoteAccountCtrl = new EvernoteAccountCtrl();
        }
        return mEvernoteAccountCtrl;
    }

    /**
     * Returns the shared session and builds it on the first call from the EvernoteSetting key,
     * secret and service.
     */
    public synchronized EvernoteSession getEvernoteSession() {
        if (mEvernoteSession == null) {
            mEvernoteSession = EvernoteSession.getInstance(EvernoteSetting.context, EvernoteSetting.getConsumerKey(),
                    EvernoteSetting.getConsumerSecret(), EvernoteSetting.getEvernoteSession());
            Log.d(TAG, TAG + "getEvernoteSession EvernoteSession New" + mEvernoteSession.toString());
        }
        return mEvernoteSession;
    }

    public void Login(final Activity context) {
        // Defaults bUseDefaultAuth to true.
        Login(context, true);
    }

    /**
     * Starts authentication only when the session is not already logged in, passing the flag
     * straight to authenticate; this method neither waits for nor reports the result.
     */
    public void Login(final Activity context, final boolean bUseDefaultAuth) {
        if (mEvernoteSession == null) {
            mEvernoteSession = EvernoteSession.getInstance(EvernoteSetting.context, EvernoteSetting.getConsumerKey(),
                    EvernoteSetting.getConsumerSecret(), EvernoteSetting.getEvernoteSession());
            Log.d(TAG, TAG + "Login EvernoteSession New" + mEvernoteSession.toString());
        }
        if (mEvernoteSession.isLoggedIn()) {
            Log.d(TAG, TAG + "LogIn state");
        } else {
            Log.d(TAG, TAG + "Request LogIn");
            mEvernoteSession.authenticate(context, bUseDefaultAuth);
        }
    }

    public void Logout() {
        // Runs before the null and login checks, so the stored name is emptied even when there is
        // no session or it is logged out.
        PrefHelper.getInstance(EvernoteSetting.context).setEvernoteUserName("");

        if (mEvernoteSession == null)
            return;
        if (!mEvernoteSession.isLoggedIn())
            return;
        // If logOut throws because the session was not logged in, the error is only logged and the
        // reset below still runs.
        try {
            mEvernoteSession.logOut(EvernoteSetting.context);
        } catch (InvalidAuthenticationException e) {
            Log.e(TAG, TAG + "Tried to call logout with not logged in" + e);
        }

        // 모든 동기화 상태값 초기화;
        EvernoteSynchronizationCtrl.getInstance();
        // Discards everything queued in the sync controller's static collection, then tells
        // listeners through a broadcast of type 0.
        EvernoteSynchronizationCtrl.updatingContents.clear();
        BroadCastEvernoteSync(0);

    }

    private void BroadCastEvernoteSync(int EvernoteBroadcastType) {
        // Listeners registered for this action read the type from the EvernoteSync extra; what
        // each type means is up to them.
        Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.evernote_sync");
        intent.putExtra("EvernoteSync", EvernoteBroadcastType);
        EvernoteSetting.context.sendBroadcast(intent);
    }

    /**
     * Fetches the user name asynchronously and caches it in preferences, but only when logged in
     * and no name is stored yet; nothing is returned, and a failed lookup leaves the stored name
     * empty.
     */
    public void getUserName() {
        if (mEvernoteSession == null)
            return;
        if (mEvernoteSession.isLoggedIn()) {
            Log.d(TAG, TAG + "LogIn state");
            if (TextUtils.isEmpty(PrefHelper.getInstance(EvernoteSetting.context).getEvernoteUserName())) {
                try {
                    mEvernoteSession.getClientFactory().createUserStoreClient().getUser(new OnClientCallback<User>() {

                        @Override
                        public void onSuccess(User data) {
                            Log.d(TAG, TAG + " getUsername : " + data.getUsername());
                            // Saved from the callback, so the name reaches preferences some time
                            // after getUserName has returned.
                            PrefHelper.getInstance(EvernoteSetting.context).setEvernoteUserName(data.getUsername());
                        }

                        @Override
                        public void onException(Exception exception) {
                        }

                    });
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (TTransportException e) {
                    e.printStackTrace();
                } catch (TException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the session if needed, then reports whether it is logged in; every network call in
     * EvernoteContentsCtrl checks this first.
     */
    public boolean CheckAccount() {

        if (mEvernoteSession == null) {
            mEvernoteSession = EvernoteSession.getInstance(EvernoteSetting.context, EvernoteSetting.getConsumerKey(),
                    EvernoteSetting.getConsumerSecret(), EvernoteSetting.getEvernoteSession());
            Log.d(TAG, TAG + "CheckAccount EvernoteSession New" + mEvernoteSession.toString());
        }

        if(mEvernoteSession.isLoggedIn()){
            return true;
        }else{
            return false;
        }

    }
}
