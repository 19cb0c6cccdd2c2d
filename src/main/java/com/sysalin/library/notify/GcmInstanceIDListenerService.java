package com.sysalin.library.notify;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Listens for the registration token for the device changing and refreshes it
 */
public class GcmInstanceIDListenerService extends InstanceIDListenerService {
    
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GcmRegistrationIntentService.class);
        startService(intent);
    }
}
