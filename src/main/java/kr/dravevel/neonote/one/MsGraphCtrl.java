/*
 * Signs the user in to Microsoft Graph through MSAL and keeps the result in PrefHelper. Both login
 * and silentLogin hand MSAL the wrapper from getAuthenticationCallback. That wrapper saves the
 * username, home account identifier and access token. For a username not yet checked, it runs
 * OneNoteCheckUserAsyncTask before passing success on. Errors and cancels clear the token, and
 * logout removes MSAL's accounts and the saved values.
 */
package kr.dravevel.neonote.one;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.util.List;

import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

public class MsGraphCtrl {

    /**
     * These scopes are requested on every token call, silent or interactive, so an added scope
     * applies to both paths.
     */
    public static String[] SCOPES = {
            "User.Read",
            "Notes.Create",
            "Notes.Read",
            "Notes.ReadWrite",
            "Files.ReadWrite.All",
            "Calendars.ReadWrite"
    };

    public static String CLIENT_ID = "00000000-0000-0000-0000-000000000000";
    String GRAPH_URL = "https://graph.microsoft.com/v1.0/";
    String USER = "me/";

    //singleton
    private static MsGraphCtrl mMsGraphCtrl = null;

    private Context mContext;
    public PublicClientApplication app;

    /**
     * The instance is created lazily and shared across the process. The context is used only on
     * the first call; later calls return the existing object and ignore their argument.
     */
    public static MsGraphCtrl getInstance(Context context) {

        if (mMsGraphCtrl == null) mMsGraphCtrl = new MsGraphCtrl(context);

        return mMsGraphCtrl;
    }

    public MsGraphCtrl(Context context) {

        mContext = context;

        app = new PublicClientApplication(mContext, CLIENT_ID);
    }

    public void getTest() {
        String Identifier = PrefHelper.getInstance(mContext).getMsAccountIdentifier();
        NLog.d("AccountIdentifier=" + Identifier + ",IAccount=" + ((null == app.getAccount(Identifier)) ? "null" : "exist!!!"));
    }


    /**
     * Gets a token without UI for the account stored under the given identifier, and reports
     * through the same wrapper callback as login.
     */
    public void silentLogin(String accountIdentifier, AuthenticationCallback callback) {
        app.acquireTokenSilentAsync(SCOPES, app.getAccount(accountIdentifier), getAuthenticationCallback(callback));
    }

    public void login(Activity loginActivity, AuthenticationCallback callback) {
        NLog.d("login" + app.getAccounts().size());

        // Any cached account makes the login silent, using the first account listed. Only when no
        // account is cached does the interactive flow open on the given activity.
        if (app.getAccounts() != null && app.getAccounts().size() > 0) {
            app.acquireTokenSilentAsync(SCOPES, (IAccount) app.getAccounts().get(0), getAuthenticationCallback(callback));
        } else {
            app.acquireToken(loginActivity, SCOPES, getAuthenticationCallback(callback));
        }
    }

    /**
     * Wraps the caller's callback so that the stored account and token are updated before the
     * caller hears the outcome.
     */
    private AuthenticationCallback getAuthenticationCallback(AuthenticationCallback callback) {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                PrefHelper.getInstance(mContext).setMsAccountUsername(authenticationResult.getAccount().getUsername());
                PrefHelper.getInstance(mContext).setMsAccountIdentifier(authenticationResult.getAccount().getHomeAccountIdentifier().getIdentifier());
                PrefHelper.getInstance(mContext).setMSAccessToken(authenticationResult.getAccessToken());

                // Slot 0 records which username has already had its local auto-save rows matched.
                // Only a username not yet recorded triggers the check task, and the caller's
                // onSuccess waits until that task completes.
                if(!PrefHelper.getInstance(mContext).getAutoSaveUsernameCheck(0, authenticationResult.getAccount().getUsername())) {
                    OneNoteCheckUserAsyncTask task = new OneNoteCheckUserAsyncTask(mContext, authenticationResult.getAccount().getUsername(), new OneNoteCheckUserAsyncTask.OnOneNoteCheckUserListener() {
                        @Override
                        public void onOneNoteCheckUserComplete() {
                            // The username is marked only after the check finishes, so a check
                            // that never completes runs again at the next successful login.
                            PrefHelper.getInstance(mContext).setAutoSaveUsernameCheck(0, authenticationResult.getAccount().getUsername());
                            callback.onSuccess(authenticationResult);
                        }
                    });
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                } else {
                    callback.onSuccess(authenticationResult);
                }
            }

            @Override
            public void onError(MsalException exception) {
                // On failure or cancel, an empty token marks the stored session as unusable, while
                // the stored username and identifier are kept.
                PrefHelper.getInstance(mContext).setMSAccessToken("");
                callback.onError(exception);
            }

            @Override
            public void onCancel() {
                PrefHelper.getInstance(mContext).setMSAccessToken("");
                callback.onCancel();
            }
        };
    }

    /**
     * Removes every cached account, then clears the token, username, identifier and the root
     * folder id cached on OneNoteCtrl.
     */
    public void logout() {
        try {
            List<IAccount> accountList = app.getAccounts();

            if (accountList != null) {
                if (accountList.size() == 1) {
                    app.removeAccount(accountList.get(0));
                } else {
                    for (int index = 0; index < accountList.size(); index++) {
                        app.removeAccount(accountList.get(index));
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        PrefHelper.getInstance(mContext).setMSAccessToken("");
        PrefHelper.getInstance(mContext).setMsAccountUsername(null);
        PrefHelper.getInstance(mContext).setMsAccountIdentifier(null);
        OneNoteCtrl.getInstance().mRootFolderId = "";
    }



}
