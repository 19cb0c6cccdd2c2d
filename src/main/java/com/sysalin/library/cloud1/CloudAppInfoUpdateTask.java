/*
 * Reports the app's name, version, OS version, an optional push registration id and the API key to
 * apppwhandle.php for a logged-in user. start() copies email and token from preferences into a
 * CloudAppInfoParams and executes the task. doInBackground checks login again, sends the request
 * and validates the one-line reply. A JSON reply holding token and fullname counts as success,
 * while each failure calls cancel(false) before returning, so AsyncTask runs onCancelled instead
 * of onPostExecute. Error replies matching the cloud_error_201 string or "Error: 107" clear the
 * stored access token.
 */
package com.sysalin.library.cloud1;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudAppInfoUpdateTask extends AsyncTask<CloudAppInfoUpdateTask.CloudAppInfoParams, Void, Void>
{
    protected Void doInBackground(CloudAppInfoParams... params)
    {
        CloudLogcat.log("CloudAppInfoUpdateTask", "Entered CloudAppInfoUpdateTask.doInBackground");
        // A null varargs array cancels, so the run ends in onCancelled.
        if (params == null)
        {
            cancel(false);
            return null;
        }
        Context context = params[0].getContext();
        SharedPreferences preferences = params[0].getPreferences();
        // When not logged in, the method returns without cancel, so onPostExecute still logs the
        // run as finished.
        if (CloudStaticFunctions.isLoggedIn(preferences))
        {
            // gcmregid is sent only when a registration id was given, making six or seven pairs.
            boolean tellRegId = params[0].getGcmRegId() != null;
            List nameValuePairs = new ArrayList<NameValuePair>(7);
            nameValuePairs.add(new BasicNameValuePair("email", params[0].getEmail()));
            nameValuePairs.add(new BasicNameValuePair("token", params[0].getToken()));
            nameValuePairs.add(new BasicNameValuePair("appname", params[0].getAppName()));
            nameValuePairs.add(new BasicNameValuePair("appversion", params[0].getAppVersion()));
            nameValuePairs.add(new BasicNameValuePair("osversion", params[0].getOsVersion()));
            if (tellRegId) nameValuePairs.add(new BasicNameValuePair("gcmregid", params[0].getGcmRegId()));
            // apikey comes from a string resource, not from the params.
            nameValuePairs.add(new BasicNameValuePair("apikey", context.getString(R.string.apikey)));

            HttpResponse response = CloudStaticFunctions.performCloudTransaction("apppwhandle.php", nameValuePairs,
                context, preferences, this);
            if (response == null)
            {
                cancel(false);
                return null;
            }

            HttpEntity responseEntity = response.getEntity();
            long responseLength = responseEntity.getContentLength();
            // The declared length must be non-negative and no greater than cloud_max_token_length,
            // the same value used as the reader buffer size.
            if (responseLength > context.getResources().getInteger(R.integer.cloud_max_token_length) ||
                responseLength < 0)
            {
                CloudLogcat.log("CloudAppInfoUpdateTask", "Bad response length: "+responseLength);
                cancel(false);
                return null;
            }

            Header type = responseEntity.getContentType();
            if (type == null) {
                CloudLogcat.log("CloudAppInfoUpdateTask", "null content type header");
                cancel(false);
                return null;
            }

            String  headerName = type.getName();
            String  headerValue = type.getValue();
            // Any content type other than exactly text/plain cancels without reading the body.
            if (!headerName.equals("Content-Type") || !headerValue.equals("text/plain")) {
                CloudLogcat.log("CloudAppInfoUpdateTask", "bad content type: name="+headerName+", value="+headerValue);
                cancel(false);
                return null;
            }

            try {
                BufferedReader read = new BufferedReader(new InputStreamReader(responseEntity.getContent()),
                    context.getResources().getInteger(R.integer.cloud_max_token_length));
                String line = read.readLine();
                if (line == null) {
                    CloudLogcat.log("CloudAppInfoUpdateTask", "nonexistent response");
                    cancel(false);
                    return null;
                }
                // A reply beginning with "{" is taken as JSON. token and fullname are fetched only
                // to prove they are present, since getString throws when either is missing; their
                // values are not kept.
                if (line.startsWith("{"))
                {
                    JSONObject loginJSON;
                    try {
                        loginJSON = new JSONObject(line);
                        loginJSON.getString("token");
                        loginJSON.getString("fullname");
                    } catch (JSONException e) {
                        CloudLogcat.log("CloudAppInfoUpdateTask", "JSONException when decoding the provided login information: "+line);
                        cancel(false);
                        return null;
                    }
                    CloudLogcat.log("CloudAppInfoUpdateTask", "Successfully updated AppInfo on the server");
                }
                else if (line.startsWith("Error: "))
                {
                    CloudLogcat.log("CloudAppInfoUpdateTask", "Error while trying to submit application info: "+line);
                    // Both error prefixes clear the access token; every "Error: " reply then
                    // cancels.
                    if (line.startsWith(context.getResources().getString(R.string.cloud_error_201)) ||
                        line.startsWith("Error: 107"))
                    {
                        CloudStaticFunctions.clearAccessToken(context, preferences);
                    }
                    cancel(false);
                    return null;
                }
                else
                {
                    // Lines that are neither JSON nor an "Error: " reply also cancel.
                    CloudLogcat.log("CloudAppInfoUpdateTask", "Unknown error in response: "+line);
                    cancel(false);
                    return null;
                }
            } catch (IOException e) {
                CloudLogcat.log("CloudAppInfoUpdateTask", "IOException: "+e.toString());
                cancel(false);
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onCancelled(Void aVoid)
    {
        CloudLogcat.log("CloudAppInfoUpdateTask", "Cancelled AppInfo update on the cloud");
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        CloudLogcat.log("CloudAppInfoUpdateTask", "Finished AppInfo update on the cloud");
    }

    /**
     * Does nothing when not logged in. application must be an EpubReaderApplication, or the cast
     * throws ClassCastException.
     */
    public static void start(Application application, SharedPreferences preferences, String gcmRegId)
    {
        if (CloudStaticFunctions.isLoggedIn(preferences)) {
            EpubReaderApplication epubApplication = (EpubReaderApplication)application;
            CloudAppInfoUpdateTask updater = new CloudAppInfoUpdateTask();
            // appVersion joins name and code with a dash, e.g. versionName 2.1 and versionCode 15
            // give "2.1-15"; osVersion is "Android " followed by Build.VERSION.RELEASE.
            updater.execute(new CloudAppInfoUpdateTask.CloudAppInfoParams(application.getApplicationContext(),
                preferences,
                preferences.getString("cloud_email", null),
                preferences.getString("cloud_access_token", null),
                application.getString(R.string.cloud_appname),
                epubApplication.getVersionName()+"-"+String.valueOf(epubApplication.getVersionCode()),
                "Android "+Build.VERSION.RELEASE,
                gcmRegId));
        }
    }

    /**
     * Holds the values captured when start() ran; the getters return them unchanged, so a token
     * changed later is not seen by this run.
     */
    public static class CloudAppInfoParams {
        private Context context;
        private SharedPreferences preferences;
        private String email;
        private String token;
        private String appName;
        private String appVersion;
        private String osVersion;
        private String gcmRegId;

        public CloudAppInfoParams(Context context, SharedPreferences preferences,
                                  String email, String token,
                                  String appName, String appVersion, String osVersion,
                                  String gcmRegId)
        {
            this.context = context;
            this.preferences = preferences;
            this.email = email;
            this.token = token;
            this.appName = appName;
            this.appVersion = appVersion;
            this.osVersion = osVersion;
            this.gcmRegId = gcmRegId;
        }

        public Context getContext()
        {
            return context;
        }

        public SharedPreferences getPreferences()
        {
            return preferences;
        }

        public String getEmail()
        {
            return email;
        }

        public String getToken()
        {
            return token;
        }

        public String getAppName()
        {
            return appName;
        }

        public String getAppVersion()
        {
            return appVersion;
        }

        public String getOsVersion()
        {
            return osVersion;
        }

        public String getGcmRegId()
        {
            return gcmRegId;
        }
    }
}
