/*
 * Obtains a GCM registration token on the IntentService worker thread and stores it under
 * "notify.gcm.TOKEN" in the preferences supplied by NotifyLibrary. Each newly fetched token is
 * passed to the host through NotifyLibrary.onTokenAvailable. A null stored token means
 * registration is still needed, and every failure path writes null. The static helpers read that
 * token and clear it when the app's version changes, so the next start of the service fetches a
 * fresh one.
 */
package com.sysalin.library.notify;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GcmRegistrationIntentService extends IntentService {

    /**
     * Topic names go here without the "/topics/" prefix, which subscribeToTopics adds. With the
     * array empty, no subscription is made.
     */
    private static final String[] topics = {
    };

    public GcmRegistrationIntentService() {
        super("GcmRegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                NotifyLibrary.getPreferences();
        String token = null;

        // Without a sender ID no token can be requested, so any stored token is cleared.
        String defaultSenderId = this.getString( ResourceIds.StringIds.gcm_defaultSenderId );
        if( defaultSenderId == null || defaultSenderId.isEmpty() ) {
            sharedPreferences.edit().putString( "notify.gcm.TOKEN", null ).commit();
            return;
        }
        try {
            InstanceID instanceID = InstanceID.getInstance(this);

            String instanceIDScope = "GCM";
            // getToken performs a blocking network request, which is acceptable here because
            // onHandleIntent runs off the main thread.
            token = instanceID.getToken(defaultSenderId, instanceIDScope, null);

            Log.i("GcmRegIntentService", "GCM Registration Token: " + token);

            // Subscribing happens before storing. An IOException from any subscription jumps to
            // the catch, so the token is kept only when every subscription succeeded.
            subscribeToTopics(token);

            sharedPreferences.edit().putString("notify.gcm.TOKEN", token ).commit();
            NotifyLibrary.onTokenAvailable(getApplication(), sharedPreferences, token);
        } catch (Exception e) {
            // Any exception, not only IOException, ends up here.
            Log.d("GcmRegIntentService", "Failed to complete token refresh", e);
            sharedPreferences.edit().putString("notify.gcm.TOKEN", null ).commit();
            // Clearing the stored token makes a later call attempt the registration again.
        }
    }


    /**
     * Subscribe to any GCM topics of interest, as defined by the topics array.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeToTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : topics) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    public static void resetTokenIfVersionChanged() {
        SharedPreferences sharedPreferences =
                NotifyLibrary.getPreferences();
        // Builds a key such as "1.2-7" from version name and code, so a change in either part
        // counts as a new version.
        String version = NotifyLibrary.getAppVersionName()+"-"+NotifyLibrary.getAppVersionCode();
        String prevVersion = sharedPreferences.getString( "notify.appversion", null );
        // On the very first run prevVersion is null, so the token is cleared and the version is
        // recorded then as well.
        if (!version.equals(prevVersion)) {
            Log.d("GcmRegIntentService", "First time to run version "+version+", previously it was version "+prevVersion );
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString( "notify.gcm.TOKEN", null );
            edit.putString( "notify.appversion", version );
            edit.commit();
        }
    }

    public static String getStoredToken() {
        String s = NotifyLibrary.getPreferences().getString("notify.gcm.TOKEN", null);
        // An empty stored string is treated the same as no token, so callers only have to test for
        // null.
        if (s == null || s.isEmpty()) { return null; }
        return s;
    }
}
