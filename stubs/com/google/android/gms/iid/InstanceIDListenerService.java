// Stand-in for Google Play Services Instance ID (not served by Maven Central): the service that
// the instance id service starts when the push token must be fetched again; each start calls
// onTokenRefresh. Nothing here starts it by itself: whoever plays the instance id service (a test)
// starts it.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    public abstract void onTokenRefresh();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
