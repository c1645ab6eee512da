// Stand-in for MSAL (Microsoft sign-in, plain stand-in): its interactive sign-in screen. It
// signs in the first account of the device (or "user@localhost") and returns it as the result.
package com.microsoft.identity.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AuthenticationActivity extends Activity {
    static final String EXTRA_USERNAME = "com.microsoft.identity.client.username";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccounts();
        String name = accounts.length > 0 ? accounts[0].name : "user@localhost";
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_USERNAME, name));
        finish();
    }
}
