/*
 * Static hub that the host app configures once through initialize with three things: the activity
 * that notifications open, a NotifyHost callback and the preferences holding the token. The GCM
 * services read these back through the getters, so initialize must run before any of them or the
 * static fields stay null. ensureRegistered and getTokenForActivity first clear the token if the
 * app version changed. They then either use the stored token or start GcmRegistrationIntentService
 * to fetch one. ensureRegistered hands a stored token to the host at once, whereas
 * getTokenForActivity returns it, possibly null.
 */
package com.sysalin.library.notify;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class NotifyLibrary {
    /**
     * Supplied by the host app: it receives every available token, and its version name and code
     * form the key that decides when a stored token is discarded.
     */
    public interface NotifyHost {
        public void onTokenRefreshed( Application application, SharedPreferences sharedPreferences, String token );
        public int getVersionCode();
        public String getVersionName();
    }

    private static Class<?> activityClass;
    private static SharedPreferences preferences;
    private static NotifyHost host;

    static public void initialize(Class<?> activityClassStatic, NotifyHost hostStatic, SharedPreferences preferencesStatic ) {
        activityClass = activityClassStatic;
        host = hostStatic;
        preferences = preferencesStatic;
        Log.d("NotifyLibrary.new", "Hooking up the notifynew flavor of notify");
    }

    public static Class<?> getActivityClass() {
        return activityClass;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static void onTokenAvailable(Application application, SharedPreferences sharedPreferences, String token) {
        host.onTokenRefreshed( application, sharedPreferences, token );
    }

    public static int getAppVersionCode() {
        return host.getVersionCode();
    }

    public static String getAppVersionName() {
        return host.getVersionName();
    }

    /**
     * Does nothing when Play services are unavailable; in that case isPlayServicesAvailable may
     * already have shown a resolution dialog. The stored token is read from the preferences given
     * to initialize, while the sharedPreferences argument is only forwarded to the host.
     */
    public static void ensureRegistered( Activity activity, SharedPreferences sharedPreferences, String returnStringAction ) {
        if( NetworkChecks.isPlayServicesAvailable(activity) ) {
            GcmRegistrationIntentService.resetTokenIfVersionChanged();
            String token = GcmRegistrationIntentService.getStoredToken();
            if( token == null ) {
                Intent intent = new Intent(activity, GcmRegistrationIntentService.class);
                activity.startService(intent);
            } else {
                onTokenAvailable(activity.getApplication(), sharedPreferences, token);
            }
        }
    }

    /**
     * Returns the stored token; if there is none, starts the registration service in the background.
     * @param activity - used to check for play services availability and to start the service
     * @param sharedPreferences - currently ignored
     * @param returnStringAction - currently ignored
     * @return GCM token or null if it is not ready (yet)
     */
    public static String getTokenForActivity( Activity activity, SharedPreferences sharedPreferences, String returnStringAction ) {
        GcmRegistrationIntentService.resetTokenIfVersionChanged();
        String token = GcmRegistrationIntentService.getStoredToken();
        Log.d("NotifyLibrary.new", "GCM Token is "+token+" (if null, it is currently unavailable)");
        // Because of short-circuit evaluation the Play services check, and any dialog it shows,
        // happens only when no token is stored.
        if( token == null && NetworkChecks.isPlayServicesAvailable(activity) ) {
            // Tell service to fetch it from network in background
            Intent intent = new Intent(activity, GcmRegistrationIntentService.class);
            activity.startService(intent);
        }
        return token;
    }

    /**
     * Does nothing.
     */
    public static void prepare( Context activity ) {}

    /**
     * Never starts the registration service, so this returns null until ensureRegistered,
     * getTokenForActivity or a token refresh has fetched a token.
     */
    static public String fetchToken(String returnStringAction) {
        GcmRegistrationIntentService.resetTokenIfVersionChanged();
        String token = GcmRegistrationIntentService.getStoredToken();
        return token;
    }
}
