package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' UserRecoverableAuthException, caught by
 * google-api-client-android's GoogleAccountCredential. The stand-in GoogleAuthUtil never throws it.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The activity that lets the user recover. */
    public Intent getIntent() {
        return intent;
    }
}
