package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' LocationServices: there is no fused location provider.
 * FusedLocationApi hands each request on to Android's LocationManager, reached through the client's
 * context, on the GPS and network providers the device has, so device locations reach the
 * listener's onLocationChanged.
 */
public final class LocationServices {
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        /** The LocationManager listener that forwards to each registered listener. */
        private final Map<LocationListener, android.location.LocationListener> forwarders =
                new HashMap<>();

        /** As with Play services, a second request for the same listener replaces the first. */
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                final LocationListener listener) {
            android.location.LocationListener forwarder = forwarders.get(listener);
            if (forwarder == null) {
                forwarder = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                };
                forwarders.put(listener, forwarder);
            }
            LocationManager locationManager = locationManager(client);
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, request.interval, 0, forwarder);
                }
            }
        }

        /** A listener that was never registered is ignored, as with Play services. */
        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = forwarders.remove(listener);
            if (forwarder != null) {
                locationManager(client).removeUpdates(forwarder);
            }
        }

        private LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    };
}
