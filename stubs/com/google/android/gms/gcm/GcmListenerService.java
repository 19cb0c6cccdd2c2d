// Stand-in for Google Cloud Messaging (not served by Maven Central): the service that receives
// push messages. The push service is not rebuilt, so nothing delivers messages by itself; whoever
// has a message (a test) broadcasts it to GcmReceiver, which starts this service with it, and the
// start hands the message's extras to onMessageReceived of the subclass.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String from = data.getString("from");
        data.remove("from");
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
