// Stand-in for the Facebook SDK 4.x (not served by Maven Central): SDK set-up. Sign-in and sharing
// are not rebuilt here, so there is nothing to set up.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
