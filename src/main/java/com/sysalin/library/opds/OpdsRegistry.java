/*
 * Holds, in static fields, the activity classes and the analytics tracker source that the OPDS
 * screens need. The shop list fragment uses these to build Intents for the main, help and OPDS
 * activities without naming those classes itself. configure must run first: before it, the class
 * getters return null and getTracker throws NullPointerException.
 */
package com.sysalin.library.opds;

import com.google.android.gms.analytics.Tracker;

/**
 * Provides a registry for classes needed by an Opds-enabled Application.
 *
 */
public class OpdsRegistry {
    private static Class<?> helpActivity;
    private static Class<?> mainActivity;
    private static Class<?> opdsActivity;
    private static TrackerProvider trackerProvider;

    public static void configure(Class<?> helpActivity, Class<?> mainActivity,
                                 Class<?> opdsActivity, TrackerProvider trackerProvider) {

        OpdsRegistry.helpActivity = helpActivity;
        OpdsRegistry.mainActivity = mainActivity;
        OpdsRegistry.opdsActivity = opdsActivity;
        OpdsRegistry.trackerProvider = trackerProvider;
    }

    public interface TrackerProvider {
        Tracker getTracker();
    }

    public static Class<?> getHelpActivity() { return helpActivity; }
    public static Class<?> getMainActivity() { return mainActivity; }
    public static Class<?> getOpdsActivity() { return opdsActivity; }
    public static Tracker getTracker() { return trackerProvider.getTracker(); }
}
