package com.google.android.gms.location.places;

/**
 * Stand-in for Google Play services' Place: a place picked with Place Autocomplete. The stand-in
 * PlaceAutocomplete never produces one.
 */
public interface Place {
    CharSequence getName();

    CharSequence getAddress();
}
