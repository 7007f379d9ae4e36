package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' LocationRequest: only the interval reaches Android's
 * LocationManager, as its minimum time between updates. The fastest interval and the priority are
 * accepted and have no effect there.
 */
public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    /** Milliseconds; one hour until set, as in Play services. */
    long interval = 3600000;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
