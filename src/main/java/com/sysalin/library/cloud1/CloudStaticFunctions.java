package com.sysalin.library.cloud1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.sysalin.epub.epubreader.R;
import com.sysalin.library.notify.NotifyLibrary;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Helpers shared by the cloud tasks: preference flags, HTTP posting with server fallback, error
 * decoding, dialogs and date comparison.
 */
public class CloudStaticFunctions {
    /**
     * Filled on the first decodeErrorMessage call and never cleared afterwards.
     */
    private final static HashMap<String, Integer> errorResourceIds = new HashMap<String, Integer>(16);

    public interface CancelCheck {
        boolean isCancelled ();
    }


    /* Removes the stored access token from the preferences and returns whether the change was committed. */
    public static boolean clearAccessToken ( Context context, SharedPreferences preferences ) {
        NotifyLibrary.prepare(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("cloud_access_token");
        // commit writes synchronously and returns false if the write failed.
        return editor.commit();
    }


    /* Checks whether both the e-mail and the access token are stored in the preferences. */
    public static boolean isLoggedIn ( SharedPreferences preferences ) {
        // Only presence is checked, so an empty stored string still counts as logged in.
        return ( preferences.getString("cloud_email", null) != null && preferences.getString("cloud_access_token", null) != null );
    }


    /* The following function sets the state of a preferences variable to True -
           meaning that an action is needed.
        */
    public static void setFlag ( SharedPreferences preferences, String key ) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }


    /* The following function checks an 'action_required' variable.  Also, it resets the variable to false, since this is
       a one-time function.
    */
    public static boolean consumeFlag ( SharedPreferences preferences, String key ) {
        // A missing key reads as false. The flag is left false whatever it held before.
        boolean actionRequired = preferences.getBoolean(key, false);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, false);
        editor.commit();
        return actionRequired;
    }


    /* The following function checks whether a flag in the preferences is true.  If it is, it returns 'true'.
     Otherwise, it sets the flag to true and returns 'false'.
    */
    public static boolean testAndSetFlag ( SharedPreferences preferences, String key ) {
        boolean result;
        boolean value = preferences.getBoolean(key, false);
        // The first call returns false and sets the flag. Later calls return true until something
        // clears the flag.
        if ( value ) {
            result = true;
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, true);
            editor.commit();
            result = false;
        }
        return result;
    }


    public static void setResetPassword2Timestamp ( SharedPreferences preferences ) {
        setTimestampedFlag(preferences, "reset_password2_key");
    }


    public static boolean isResetPassword2Recent ( SharedPreferences preferences ) {
        // 3600000 ms is one hour.
        return isTimestampedFlagRecent(preferences, "reset_password2_key", 3600000);
    }


    public static void setSkipEpubReloadTimestamp ( SharedPreferences preferences ) {
        setTimestampedFlag(preferences, "skip_epub_reload_key");
    }


    public static boolean isSkipEpubReloadRecent ( SharedPreferences preferences ) {
        // 1000 ms is one second.
        return isTimestampedFlagRecent(preferences, "skip_epub_reload_key", 1000);
    }


    public static void setTimestampedFlag ( SharedPreferences preferences, String key ) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, System.currentTimeMillis());
        editor.commit();
        CloudLogcat.log("CloudStaticFunctions", "setTimestampedFlag (" + key + "): set flag");
    }


    /* Check if a timestamped flag is younger than a timeout interval.  The flag is not cleared, even if it is older than the
       timeout interval.
     */
    public static boolean isTimestampedFlagRecent ( SharedPreferences preferences, String key, long timeout ) {
        // A missing key reads as 0, which makes the interval the whole epoch time, so the result
        // is false. A clock moved backwards gives a negative interval, which counts as recent.
        Long lastTime = preferences.getLong(key, 0L);
        Long interval = System.currentTimeMillis() - lastTime;
        CloudLogcat.log("CloudStaticFunctions", "testClearTimestampedFlag(" + key + "): " + interval + " mSec have passed");
        return interval < timeout;
    }


    /* The following function clears the reset_password2_key flag. */
    public static void clearResetPassword2Flag ( SharedPreferences preferences ) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("reset_password2_key");
        editor.commit();
        CloudLogcat.log("CloudStaticFunctions", "clearResetPassword2Flag: cleared flag");
    }


    /**
     * Both timeouts are in milliseconds. HttpConnectionParams treats 0 as no timeout.
     */
    public static HttpParams createHttpParams ( int connectTimeout, int socketTimeout ) {
        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
        return httpParams;
    }





	public interface PreferredUrlListener {
        void onPreferredUrlChanged ( String url );

    }


    /* decodeErrorMessage - returns a resource id. describing the error message. */
    public static int decodeErrorMessage ( Resources resources, String message ) {

        // The 201 key is read from resources, while the other keys are literals.
        if ( errorResourceIds.size() == 0 ) { // Initialize the map
            errorResourceIds.put("Error: 101", R.string.cloud_error_101_user_already_registered);
            errorResourceIds.put("Error: 102", R.string.cloud_error_102_invalid_confirmation_code);
            errorResourceIds.put("Error: 103", R.string.cloud_error_103_invalid_email_address);
            errorResourceIds.put("Error: 104", R.string.cloud_error_104_invalid_email_or_password);
            errorResourceIds.put("Error: 105", R.string.cloud_error_105_nonexistent_email_address);
            errorResourceIds.put(resources.getString(R.string.cloud_error_201), R.string.cloud_error_201_not_logged_in);
            errorResourceIds.put("Error: 202", R.string.cloud_error_202_invalid_bookid);
            errorResourceIds.put("Error: 203", R.string.cloud_error_203_nonexistent_book);
            errorResourceIds.put("Error: 205", R.string.cloud_error_205_invalid_notification_id);
        }

        // The lookup uses the first 10 characters, the length of "Error: 101". "Error: 104 bad
        // password" looks up "Error: 104". A message shorter than 10 characters throws
        // StringIndexOutOfBoundsException.
        Integer resourceId = errorResourceIds.get(message.substring(0, "Error: 101".length()));

        if ( resourceId == null ) {
            Log.d("CloudStaticFunctions", "decodeErrorMessage: error message not in map: " + message);
            resourceId = R.string.cloud_error_xxx_unknown_error_code;
        }

        return resourceId.intValue();
    }


    /* The following function shows a dialog and then closes it after timeout. */
    public static void showResourceDialog ( final Activity activity, final Handler handler, final int titleId, final int
            messageResourceId, final long timeoutMillis ) {
        final String message = activity.getString(messageResourceId);
        showTextDialog(activity, handler, titleId, message, timeoutMillis);
    }


    /* The following function shows a dialog given a text message and then closes the dialog and the activity after timeout. */
    public static void showTextDialog ( final Activity activity, final Handler handler, final int titleId, final String
            message, final long timeoutMillis ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleId)
                .setMessage(message);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // After timeoutMillis the activity is finished along with the dialog, even if the user
        // closed the dialog earlier.
        handler.postDelayed(new Runnable() {
            @Override
            public void run ( ) {
                dialog.dismiss();
                activity.finish();
            }
        }, timeoutMillis);
    }


    public static String passThrough ( String str ) {
        return str;
    }


    /* compareCloudDate: compares the cloud date to a normalized date
       @returns -1 if cloudDate is older, 0 if cloudDate == date, 1 if cloudDate is newer, -256 if cloudDate is malformed
       @param epubDate - the epub date in the normalized format
       @param cloudDate - the cloud date in the MySQL DATETIME format.  The following format
          is expected: YYYY-MM-DD hh:mm:ss
     */
    public static int compareCloudDate ( String cloudDate, String epubDate ) {
        // The comparison is lexical. It orders dates correctly only because both formats use
        // zero-padded, fixed-width fields.
        final int result;

        if ( cloudDate == null || cloudDate.length() == 0 ) {
            CloudLogcat.log("CloudStaticFunctions", "compareCloudDateToEpubDate: bad cloudDate - it is empty; epubDate=" +
                    epubDate);
            result = -256;

        } else if ( cloudDate.length() != 19 ) {
            CloudLogcat.log("CloudStaticFunctions", "compareCloudDateToEpubDate: bad cloudDate(" + cloudDate +
                    ") - it is not exactly 19 characters long; epubDate=" + epubDate);
            result = -256;

        } else if ( epubDate == null || epubDate.length() == 0 ) {
            // An empty epubDate is compared against an all-zero date, so any real cloud date
            // returns 1.
            int compareResult = cloudDate.compareTo("0000-00-00 00:00:00");
            result = ( compareResult > 0 ) ? 1 : ( ( compareResult < 0 ) ? -1 : 0 );

        } else {
            int compareResult;
            // "2014-05-06 07:08:09" becomes "2014-05-06T07:08:09Z", so epubDate must use that
            // exact form.
            final String cloudDateNormalized = cloudDate.substring(0, 10) + "T" + cloudDate.substring(11) + "Z";
            compareResult = cloudDateNormalized.compareTo(epubDate);
            result = ( compareResult > 0 ) ? 1 : ( ( compareResult < 0 ) ? -1 : 0 );
        }
        return result;
    }


    public static HttpResponse performHttpTransaction ( HttpClient client, String action, List<NameValuePair> nameValuePairs,
                                                        final String url, final CancelCheck cancelCheck ) {
        HttpResponse returnValue = null;
        Log.d("CloudStaticFunctions", "performCloudTransactionHTTP: url=" + url + action);

        // The action is appended without a separator, so each base URL must end with "/".
        HttpPost post = new HttpPost(url + action);
        try {
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.d("CloudStaticFunctions", "UnsupportedEncodingException: " + e.toString());
            return null;
        }
        // Cancellation is checked both before sending and after the reply. A reply that arrives
        // after cancellation is discarded.
        if ( cancelCheck.isCancelled() ) return null;
        try {
            HttpResponse response = client.execute(post);
            if ( ! cancelCheck.isCancelled() ) {
                int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 200 yields null, the same as a network failure, so callers
                // cannot tell the two apart.
                if ( statusCode == HttpStatus.SC_OK ) {
                    returnValue = response;
                }
            }
        } catch (ClientProtocolException e) {
            Log.d("CloudStaticFunctions", "ClientProtocolException: " + e.toString());
        } catch (IOException e) {
            Log.d("CloudStaticFunctions", "IOException: " + e.toString());
        } catch (IllegalStateException e) {
            Log.d("CloudStaticFunctions", "IllegalStateException: " + e.toString());
            e.printStackTrace();
        }

        return returnValue;
    }


    /* The following function - performTransactionWithFallback
        -- Tries the preferredUrl first, if it is not null.
        -- If that fails, it tries each of fallbackUrls in turn; the first one that succeeds is reported
           to the caller as the new preferred address and its response is returned.
        -- Returns null if no URL succeeded.
    */
    public static HttpResponse performTransactionWithFallback ( String action, List<NameValuePair> nameValuePairs, Context
            context, final String preferredUrl, final String[] fallbackUrls, PreferredUrlListener preferredUrlListener, final
                                                                CancelCheck cancelCheck ) {
        HttpResponse returnValue = null;

        if ( preferredUrl != null ) {
            // Each attempt gets a new client with 10 s connect and 10 s read timeouts, so every
            // unreachable URL can cost about 20 s.
            final HttpParams httpParams = createHttpParams(10000, 10000);
            final HttpClient httpClient = new DefaultHttpClient(httpParams);
            returnValue = performHttpTransaction(httpClient, action, nameValuePairs, preferredUrl, cancelCheck);
        }

        if ( returnValue == null ) {
            // A fallback list that contains the preferred URL tries it a second time. After
            // cancellation, every remaining attempt returns null without sending.
            for ( final String urlCandidate : fallbackUrls ) {
                final HttpParams httpParams = createHttpParams(10000, 10000);
                final HttpClient httpClient = new DefaultHttpClient(httpParams);
                returnValue = performHttpTransaction(httpClient, action, nameValuePairs, urlCandidate, cancelCheck);
                if ( returnValue != null ) {
                    Log.d("CloudStaticFunctions", "performCloudTransaction: updating preferred URL to become " + urlCandidate);
                    // The listener is called only when a fallback succeeds, never when the
                    // preferred URL works.
                    preferredUrlListener.onPreferredUrlChanged(urlCandidate);
                    break;
                }
            }
        }
        return returnValue;
    }


    /* The following function implements a transaction with a cloud server. It has several important features:
       -- The function tries a preferred server first, if some preferred server is defined.  If unsuccessful,
          it selects another server from the available list.  A successful attempt marks this new server as preferred.
       -- The function performs the server transaction with a cancellation check.
       @param action - the transaction code.  It is always appended to the server address.
       @param nameValuePairs - a list of values supplied with this server transaction.
       @param context - the context object used to decode the available server addresses.
       @param preferences - a place where the function reads/writes a preferred server address.
       @param cancelCheck - the task whose isCancelled() is checked in order to know if the transaction
          shall be cancelled.
     */
    public static HttpResponse performCloudTransaction ( String action, List<NameValuePair> nameValuePairs, final Context
            context, final SharedPreferences preferences, final AsyncTask<?, ?, ?> cancelCheck ) {

        // The preferred server is kept under "cloud_access_url" and rewritten by the listener
        // below. The task is wrapped so that only its isCancelled() is used.
        return performTransactionWithFallback(action, nameValuePairs,
                context,
                preferences.getString("cloud_access_url", null),
                context.getResources().getStringArray(R.array.cloud_urls),
                new PreferredUrlListener() {
                    @Override
                    public void onPreferredUrlChanged ( String url ) {
                        SharedPreferences.Editor preferencesEditor = preferences.edit();
                        preferencesEditor.putString("cloud_access_url", url);
                        preferencesEditor.commit();
                    }
                },

                new CancelCheck() {
                    @Override
                    public boolean isCancelled ( ) {
                        return cancelCheck.isCancelled();
                    }
                });
    }
}
