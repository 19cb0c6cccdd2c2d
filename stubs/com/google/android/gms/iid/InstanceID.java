// Stand-in for Google Play Services Instance ID (not served by Maven Central): hands out the push
// token. The push service is not rebuilt, so the token is a random value made here, kept for the
// life of the process.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static InstanceID instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        return token;
    }
}
