// Stand-in for MSAL (Microsoft sign-in, plain stand-in): a granted token and its account.
package com.microsoft.identity.client;

public class AuthenticationResult {
    private final String mAccessToken;
    private final IAccount mAccount;

    AuthenticationResult(String accessToken, IAccount account) {
        mAccessToken = accessToken;
        mAccount = account;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public IAccount getAccount() {
        return mAccount;
    }
}
