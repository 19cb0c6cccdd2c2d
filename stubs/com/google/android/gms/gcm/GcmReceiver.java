// Stand-in for Google Cloud Messaging (not served by Maven Central): the receiver that gets push
// messages from the push service (a broadcast "com.google.android.c2dm.intent.RECEIVE") and hands
// each to the app's service that declares that action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ResolveInfo service = context.getPackageManager().resolveService(
                new Intent(intent.getAction()).setPackage(context.getPackageName()), 0);
        if (service != null) {
            context.startService(new Intent(intent).setClassName(context, service.serviceInfo.name));
        }
    }
}
