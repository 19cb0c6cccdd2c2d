// Stand-in for Google Play Services Instance ID (not served by Maven Central): the service told
// when the push token must be fetched again. Nothing here ever changes the token; a caller may
// call onTokenRefresh itself.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    public abstract void onTokenRefresh();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
