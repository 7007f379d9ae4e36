package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: a token naming a service added to a GoogleApiClient.
 * It carries nothing.
 */
public final class Api {
}
