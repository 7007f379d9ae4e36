package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' GooglePlayServicesRepairableException: nothing here throws
 * it. It exists for the catch clauses that name it.
 */
public final class GooglePlayServicesRepairableException extends Exception {
}
