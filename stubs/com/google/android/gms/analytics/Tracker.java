// Stand-in for Google Play Services Analytics (not served by Maven Central): a tracker that
// accepts screen names and hits and records nothing (the analytics service is outside this app).
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
