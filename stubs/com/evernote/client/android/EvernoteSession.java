// Stand-in for the Evernote Android SDK 1.x (its version is not served). authenticate() opens the
// stand-in OAuth screen for REQUEST_CODE_OAUTH; the signed-in user and token are kept in a
// preference file. The stores are kept on this machine (the app's "evernote_service" dir).
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class EvernoteSession {
    public static final int REQUEST_CODE_OAUTH = 14390;
    private static final String PREFS = "evernote_session";
    private static EvernoteSession sInstance;

    public enum EvernoteService { SANDBOX, PRODUCTION }

    private final Context mContext;

    private EvernoteSession(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized EvernoteSession getInstance(Context context, String consumerKey, String consumerSecret, EvernoteService service) {
        if (sInstance == null) sInstance = new EvernoteSession(context);
        return sInstance;
    }

    static void persist(Context context, String username, String token) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("username", username).putString("token", token).apply();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        return prefs().getString("token", null) != null;
    }

    public void authenticate(Activity activity, boolean supportAppLinkedNotebooks) {
        activity.startActivityForResult(new Intent(activity, EvernoteOAuthActivity.class), REQUEST_CODE_OAUTH);
    }

    public void logOut(Context context) throws InvalidAuthenticationException {
        if (!isLoggedIn()) throw new InvalidAuthenticationException("not logged in");
        prefs().edit().clear().apply();
    }

    public ClientFactory getClientFactory() {
        return new ClientFactory(mContext, prefs().getString("username", null));
    }
}
