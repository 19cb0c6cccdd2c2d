/*
 * Unregisters this device's push token from the cloud in the background. It reads the stored
 * e-mail, gets the token through NotifyLibrary.fetchToken and posts both to apppwhandle.php. The
 * reply body is never read. A null response cancels the task, so onCancelled logs instead of
 * onPostExecute. A missing e-mail or token is only logged, and the task then finishes normally.
 */
package com.sysalin.library.cloud1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.sysalin.library.notify.NotifyLibrary;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CloudLogoutTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private SharedPreferences preferences;


    public static void logout ( Context context, SharedPreferences preferences ) {
        new CloudLogoutTask(context, preferences).execute();
        CloudLogcat.log("CloudLogoutTask", "Execute logout request");
    }


    CloudLogoutTask ( Context context, SharedPreferences preferences ) {
        this.context = context;
        this.preferences = preferences;
    }


    @Override
    protected Void doInBackground ( Void... params ) {
        return this.sendLogout(params);
    }


    protected Void sendLogout ( Void... params ) {

         final String email = preferences.getString("cloud_email", null);
         final String gcmId = NotifyLibrary.fetchToken(email);
         // Both values must be non-null and non-empty for the request to be sent.
         if ( email != null && ! email.isEmpty() ) {
            if ( gcmId != null && ! gcmId.isEmpty() ) {
                 CloudLogcat.log("CloudLogoutTask", "gcmId is ok - " + "Email is ok - " + email);

                 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("email", email));
                nameValuePairs.add(new BasicNameValuePair("gcmregid", gcmId));
                HttpResponse response = CloudStaticFunctions.performCloudTransaction("apppwhandle.php", nameValuePairs,
                        context, preferences, this);
                // cancel(false) does not interrupt the thread. It marks the task cancelled, so
                // onCancelled runs after this method returns.
                if ( response == null )
                    this.cancel(false);

            } else {
                CloudLogcat.log("CloudLogoutTask", "gcmId error");
            }
        } else {
             CloudLogcat.log("CloudLogoutTask", "email error");
         }
        return null;
    }


    protected void handleCancelled ( Void resultOfDoInBackground ) {
        CloudLogcat.log("CloudLogoutTask", "Cancelled message update on the cloud");
    }


    protected void handleFinished ( Void resultOfDoInBackground ) {
        CloudLogcat.log("CloudLogoutTask", "Finished logout update on the cloud");
    }


    @Override
    protected void onCancelled ( Void result ) {
        this.handleCancelled(result);
    }


    @Override
    protected void onPostExecute ( Void result ) {
        this.handleFinished(result);
    }


}
