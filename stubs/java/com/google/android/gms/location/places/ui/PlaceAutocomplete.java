package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

/**
 * Stand-in for Google Play services' PlaceAutocomplete: there is no Places service, so no result
 * intent ever carries a place.
 */
public final class PlaceAutocomplete {

    /** Result code of the autocomplete screen when it failed; getStatus tells why. */
    public static final int RESULT_ERROR = 2;

    /** Always null: the stand-in never produces a place. */
    public static Place getPlace(Context context, Intent intent) {
        return null;
    }

    public static Status getStatus(Context context, Intent intent) {
        return new Status("Place Autocomplete is not available: there is no Google Play services Places service");
    }
}
