/*
 * Application subclass that, when the process starts, stores itself in a static field returned by
 * getInstance and initializes the analytics trackers, creating the APP tracker at once.
 */
package it.galdelin.novisclocktower;

import android.app.Application;
import android.util.Log;

public class MyApplication extends Application {

    public static final String TAG = "Log-" + MyApplication.class.getSimpleName();

    /**
     * Stays null until onCreate runs.
     */
    private static MyApplication instance;

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.i(TAG, "Sono in onCreate");

        AnalyticsTrackers.initialize(this);

        // Create the tracker.
        AnalyticsTrackers.getInstance()
                .getTracker(AnalyticsTrackers.TrackerTarget.APP);
    }
}
