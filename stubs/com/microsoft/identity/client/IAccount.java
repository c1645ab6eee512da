// Stand-in for MSAL (Microsoft sign-in, plain stand-in): a signed-in account.
package com.microsoft.identity.client;

public interface IAccount {
    String getUsername();

    IAccountIdentifier getHomeAccountIdentifier();
}
