// Stand-in for the Evernote Android SDK 1.x (its version is not served): its OAuth screen. Plain
// stand-in: it signs in the first account of the device (or "user") and returns RESULT_OK.
package com.evernote.client.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class EvernoteOAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccounts();
        String name = accounts.length > 0 ? accounts[0].name.replaceAll("@.*", "") : "user";
        EvernoteSession.persist(this, name, UUID.randomUUID().toString());
        setResult(RESULT_OK);
        finish();
    }
}
