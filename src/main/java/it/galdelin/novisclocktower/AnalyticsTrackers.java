/*
 * Lazily creates and caches Google Analytics trackers behind a process-wide singleton. initialize
 * must run once with a Context before getInstance; getTracker then builds each target's tracker on
 * first request from the app_tracker XML and returns the cached one afterwards.
 */
package it.galdelin.novisclocktower;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Used to access Google Analytics trackers.
 */
public final class AnalyticsTrackers {
  /**
   * Trackers used in the app.
   */
  public static enum TrackerTarget {
    APP   
  }
  /**
   * Singleton: initialize must run exactly once before getInstance. A second call throws.
   */
  private static AnalyticsTrackers instance;
  public static synchronized AnalyticsTrackers getInstance() {
    if (instance == null) {
      throw new IllegalStateException("Call initialize() before " +
          "getInstance()");
    }
    return instance;
  }
  public static synchronized void initialize(Context context) {
    if (instance != null) {
      throw new IllegalStateException("Extra call to initialize analytics " +
          "trackers");
    }
    instance = new AnalyticsTrackers(context);
  }
  private final Context appContext;
  private final Map<TrackerTarget, Tracker> trackers =
      new HashMap<TrackerTarget, Tracker>();
  private AnalyticsTrackers(Context context) {
    // Only the application context is kept, so the long-lived singleton holds no reference to the
    // caller's Activity or Service.
    appContext = context.getApplicationContext();
  }
  public synchronized Tracker getTracker(
      TrackerTarget target) {
    // Because the map is checked first, repeated calls for APP return the same Tracker object.
    if (!trackers.containsKey(target)) {
      switch (target) {
        case APP:
          Tracker appTracker =
              GoogleAnalytics.getInstance(appContext).newTracker(R.xml.app_tracker);
          trackers.put(target, appTracker);
          break;

        // Reached only if a TrackerTarget constant gains no matching case.
        default:
          throw new IllegalArgumentException("Unhandled analytics target " +
              target);
      }
    }
    return trackers.get(target);
  }
}
