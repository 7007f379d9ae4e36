package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' LocationListener: receives the locations asked for with
 * LocationServices.FusedLocationApi.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
