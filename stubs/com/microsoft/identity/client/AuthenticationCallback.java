// Stand-in for MSAL (Microsoft sign-in, plain stand-in): the outcome of a token request.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
    void onSuccess(AuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
