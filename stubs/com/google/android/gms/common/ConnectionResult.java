// Stand-in for Google Play Services base (not served by Maven Central): the result code of the
// services check.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
