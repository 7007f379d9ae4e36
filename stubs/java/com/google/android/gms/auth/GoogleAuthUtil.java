package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' GoogleAuthUtil, which google-api-client-android's
 * GoogleAccountCredential asks for OAuth tokens: there is no Google sign-in, so the token is a
 * plain string made from the account name, and nothing is cached to clear.
 */
public final class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        return "stand-in-token-" + accountName;
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
