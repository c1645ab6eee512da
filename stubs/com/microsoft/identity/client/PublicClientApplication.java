// Stand-in for MSAL (Microsoft sign-in, plain stand-in). acquireToken opens the stand-in sign-in
// screen for request code 1001; its result, handed back through handleInteractiveRequestRedirect,
// signs the account in. Accounts are kept in a preference file like MSAL's token cache; each
// grant is a fresh random token. Callbacks run on the main thread.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PublicClientApplication {
    static final int REQUEST_CODE = 1001;

    private final SharedPreferences mCache;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private AuthenticationCallback mPending;

    public PublicClientApplication(Context context, String clientId) {
        mCache = context.getApplicationContext().getSharedPreferences("msal_" + clientId, Context.MODE_PRIVATE);
    }

    public List<IAccount> getAccounts() {
        List<IAccount> list = new ArrayList<>();
        for (String id : mCache.getAll().keySet()) list.add(new Account(id, mCache.getString(id, null)));
        return list;
    }

    public IAccount getAccount(String homeAccountIdentifier) {
        String name = homeAccountIdentifier == null ? null : mCache.getString(homeAccountIdentifier, null);
        return name == null ? null : new Account(homeAccountIdentifier, name);
    }

    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        mPending = callback;
        activity.startActivityForResult(new Intent(activity, AuthenticationActivity.class), REQUEST_CODE);
    }

    public void handleInteractiveRequestRedirect(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || mPending == null) return;
        final AuthenticationCallback callback = mPending;
        mPending = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
            return;
        }
        String name = data.getStringExtra(AuthenticationActivity.EXTRA_USERNAME);
        // The id is a name-based UUID of the username, so the same name always gives the same
        // cache key, unlike MSAL, which takes it from the sign-in response.
        String id = UUID.nameUUIDFromBytes(name.getBytes()).toString();
        mCache.edit().putString(id, name).apply();
        // The access token is a random UUID, not a token any service would accept.
        callback.onSuccess(new AuthenticationResult(UUID.randomUUID().toString(), new Account(id, name)));
    }

    public void acquireTokenSilentAsync(String[] scopes, final IAccount account, final AuthenticationCallback callback) {
        mMain.post(new Runnable() {
            public void run() {
                if (account == null || getAccount(account.getHomeAccountIdentifier().getIdentifier()) == null)
                    callback.onError(new MsalException("no_account_found"));
                else
                    callback.onSuccess(new AuthenticationResult(UUID.randomUUID().toString(), account));
            }
        });
    }

    public boolean removeAccount(IAccount account) {
        mCache.edit().remove(account.getHomeAccountIdentifier().getIdentifier()).apply();
        return true;
    }

    private static class Account implements IAccount, IAccountIdentifier {
        private final String mId, mName;

        Account(String id, String name) {
            mId = id;
            mName = name;
        }

        public String getUsername() {
            return mName;
        }

        public IAccountIdentifier getHomeAccountIdentifier() {
            return this;
        }

        public String getIdentifier() {
            return mId;
        }
    }
}
