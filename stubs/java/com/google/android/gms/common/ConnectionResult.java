package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: the stand-in GoogleApiClient never fails to
 * connect, so none is ever handed to a listener. It exists for the listeners' signatures.
 */
public final class ConnectionResult {
}
