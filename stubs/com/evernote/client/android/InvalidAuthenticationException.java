// Stand-in for the Evernote Android SDK 1.x (its version is not served): an action that needs a
// signed-in session was asked without one.
package com.evernote.client.android;

public class InvalidAuthenticationException extends Exception {
    public InvalidAuthenticationException(String message) {
        super(message);
    }
}
