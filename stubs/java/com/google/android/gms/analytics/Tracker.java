package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' Tracker: it tracks nothing.
 */
public class Tracker {
    Tracker() {
    }
}
