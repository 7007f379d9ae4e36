package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Scope: an OAuth scope added to a GoogleApiClient. No sign-in
 * asks for it.
 */
public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }
}
