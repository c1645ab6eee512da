// Stand-in for MSAL (Microsoft sign-in, plain stand-in): an account's home identifier.
package com.microsoft.identity.client;

public interface IAccountIdentifier {
    String getIdentifier();
}
