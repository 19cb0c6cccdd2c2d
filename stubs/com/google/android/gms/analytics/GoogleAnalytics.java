// Stand-in for Google Play Services Analytics (not served by Maven Central): the entry point that
// hands out trackers. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource is not read; every tracker is the same silent one. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
