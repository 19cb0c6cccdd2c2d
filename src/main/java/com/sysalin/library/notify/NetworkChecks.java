package com.sysalin.library.notify;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class NetworkChecks {
    static public boolean isWifiConnected( Context context ) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isWiFi;

        if (activeNetwork != null && activeNetwork.isConnected()) {
            isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            Log.d("NotifyStaticFunctions", "isWifiConnected: "+(isWiFi? "Yes, WiFi": "No, Cellular"));
        }
        else {
            isWiFi = false;
            Log.d("NotifyStaticFunctions", "isWifiConnected - nothing is connected");
        }

        return isWiFi;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public static boolean isPlayServicesAvailable( Activity activity ) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(activity.getBaseContext());
        boolean isAvailable = false;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(resultCode)) {
                api.getErrorDialog(activity, resultCode,
                        9000).show();
            } else {
                Log.i("NotifyStaticFunctions", "This device is not supported.");
            }
            isAvailable = false;
        } else {
            isAvailable = true;
        }
        return isAvailable;
    }
}
