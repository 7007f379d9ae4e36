package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Google Mobile Ads SDK's InitializationStatus: there are no ad adapters to
 * report on.
 */
public interface InitializationStatus {
}
