// Stand-in for Google Play services sign-in (com.google.android.gms.auth.GoogleAuthUtil): answers an
// access token for a Google account present on the device and the asked scope, the same token until
// it is invalidated; an account the device doesn't hold is refused.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private static final Map<String, String> sTokens = new HashMap<String, String>();

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, Account account, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		return getToken(context, account.name, scope);
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		boolean known = false;
		for (Account a : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (a.name.equals(accountName)) known = true;
		}
		if (!known) throw new GoogleAuthException("BadUsername");
		synchronized (sTokens) {
			String key = accountName + "\n" + scope;
			String token = sTokens.get(key);
			if (token == null) {
				token = "ya29." + UUID.randomUUID().toString().replace("-", "");
				sTokens.put(key, token);
			}
			return token;
		}
	}

	public static void invalidateToken(Context context, String token) {
		synchronized (sTokens) {
			sTokens.values().remove(token);
		}
	}
}
