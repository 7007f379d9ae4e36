package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' App Indexing: only the Api token a GoogleApiClient is built
 * with. Nothing is indexed.
 */
public final class AppIndex {
    public static final Api API = new Api();
}
