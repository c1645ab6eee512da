// Stand-in for MSAL (Microsoft sign-in, plain stand-in): a failed sign-in.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
    public MsalException(String message) {
        super(message);
    }
}
