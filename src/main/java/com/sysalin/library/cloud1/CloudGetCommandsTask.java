/*
 * Fetches a list of command strings from the cloud server in the background and hands it to a
 * listener when the task ends. The static start() takes a class-wide semaphore, so at most one
 * download runs at a time. doInBackground posts the action, e-mail and token to books.php through
 * CloudStaticFunctions.performCloudTransaction, reads the first line of the reply and, unless it
 * begins with "Error: ", parses it as JSON with a "debugcmds" array into the commands field. Then
 * onPostExecute or onCancelled calls the matching listener method and releases the semaphore. The
 * listener gets null whenever any step failed.
 */
package com.sysalin.library.cloud1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.sysalin.epub.epubreader.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudGetCommandsTask extends AsyncTask<Void, Void, Void> {
    /**
     * Both callbacks are reached from onPostExecute or onCancelled, so they run on the UI thread.
     * onCommandsReceived gets null when the download or decoding did not succeed.
     */
    public interface CommandsListener {
        void onCommandsReceived ( List<String> commands );

        void onCommandsCancelled ();

    }

    private Context context = null;
    private SharedPreferences preferences = null;

    /* Default listener that only logs; replaced by the listener given to the constructor. */
    private CommandsListener listener = new CommandsListener() {
        @Override
        public void onCommandsReceived ( List<String> commands ) {
            if ( commands == null ) {
                Log.d("CloudGetCommandsTask", "Did not finish retrieving commands from the Cloud");
            } else {
                Log.d("CloudGetCommandsTask", "Received commands from the Cloud:");
                Iterator<String> iterator = commands.iterator();
                while ( iterator.hasNext() ) {
                    Log.d("CloudGetCommandsTask", "   command: >" + iterator.next() + "<");
                }
                Log.d("CloudGetCommandsTask", "That's all commands");
            }
        }

        @Override
        public void onCommandsCancelled () {
            Log.d("CloudGetCommandsTask", "Cancelled");
        }
    };

    /* The following array contains the commands that have been received from the Cloud
    (possibly null). Accessible for the UI thread only after the task finished.
     */
    private List<String> commands;

    /**
     * This lock is static, so it is shared by every instance. start() acquires it, and
     * handleCancelled or handleFinished releases it. It is not reentrant, so a second start() on
     * the same thread is refused too, and it may be released on any thread.
     */
    private static final Semaphore lock = new Semaphore(1);


    /**
     * Private, so every instance comes from start() and is created only while the semaphore is
     * held; the release in handleFinished or handleCancelled relies on that.
     */
    private CloudGetCommandsTask ( Context context, SharedPreferences preferences, CommandsListener listener ) {
        this.context = context;
        this.preferences = preferences;
        this.listener = listener;
    }

    /**
     * Each accepted call ends with exactly one listener callback and one lock release, through
     * either onPostExecute or onCancelled.
     */
    public static void start ( Context context, SharedPreferences preferences, CommandsListener listener ) {
        // tryAcquire returns at once instead of waiting. While a download holds the lock, the
        // request is dropped and the listener is never called.
        if ( ! lock.tryAcquire() ) {
            Log.d("CloudGetCommandsTask", "Tried to start an CloudGetCommandsTask while another commands download instance " +
                    "was running.");
        } else {
            new CloudGetCommandsTask(context, preferences, listener).execute();
        }
    }


    @Override
    protected Void doInBackground ( Void... params ) {
        Log.d("CloudGetCommandsTask", "Entered CloudGetCommandsTask.doInBackground");

        // Reset first, so every early exit below (no response, unknown length, missing header,
        // error line, IOException) leaves the listener seeing null.
        commands = null;
        HttpResponse response;

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("action", "getcommands"));
        nameValuePairs.add(new BasicNameValuePair("email", preferences.getString("cloud_email", null)));
        nameValuePairs.add(new BasicNameValuePair("token", preferences.getString("cloud_access_token", null)));
        // Returns null on a transport failure, a non-200 status, or when this task's isCancelled()
        // is true; passing this lets the transaction poll for cancellation.
        response = CloudStaticFunctions.performCloudTransaction("books.php", nameValuePairs, context, preferences, this);
        if( response != null ) {
            HttpEntity entity = response.getEntity();
            long entityLength = entity.getContentLength();
            // HttpEntity reports a negative length when the size is unknown, so replies without a
            // declared length are dropped here.
            if( entityLength < 0L ) {
                Log.d("CloudGetCommandsTask", "Bad response length: " + entityLength);
            } else {
                Header header = entity.getContentType();
                if( header == null ) {
                    Log.d("CloudGetCommandsTask", "null content type header");
                } else {
                    String headerName = header.getName();
                    String headerText = header.getValue();
                    // A wrong content type is only logged; reading continues anyway.
                    if( ! headerName.equals("Content-Type") || ! headerText.equals("text/plain") )
                        Log.d("CloudGetCommandsTask", "bad content type: name=" + headerName + ", value=" + headerText);
                    BufferedReader reader;
                    try {
                        // Only the first line is read, so the whole JSON reply must be on a single
                        // line.
                        reader = new BufferedReader(new InputStreamReader(entity.getContent()), 16384);
                        String line = reader.readLine();
                        if( line == null ) {
                            Log.d("CloudGetCommandsTask", "nonexistent response text");
                        } else if( line.length() >= 16382 ) {
                            Log.d("CloudGetCommandsTask", "Response length overflows the buffer - JSON decoding would take too long");
                        } else {
                            if( line.startsWith("Error: ") ) {
                                Log.d("CloudGetCommandsTask", "Error while trying to fetch annotated bookmarks list: " + line);
                                // A reply that begins with the cloud_error_201 text, which
                                // decodeErrorMessage maps to "not logged in", removes the stored
                                // token, so later isLoggedIn checks return false.
                                if( line.startsWith(context.getResources().getString(R.string.cloud_error_201)) )
                                    CloudStaticFunctions.clearAccessToken(context, preferences);
                            } else if( ! this.isCancelled() ) {
                                /* process a JSON structure.  Here is an example of the structure contents:
                                { "debugcmds":[
                                    "abc,cde fghi",
                                    "aaa bb"
                                    ]
                                    }
                                 */
                                JSONObject obj;
                                try {
                                    // Example: {"debugcmds":["abc,cde fghi","aaa bb"]} gives
                                    // commands ["abc,cde fghi", "aaa bb"]. A missing key or a
                                    // non-array value throws JSONException.
                                    obj = new JSONObject(line);
                                    JSONArray array = obj.getJSONArray("debugcmds");
                                    int count = array.length();
                                    commands = new ArrayList<String>(count);
                                    for( int i = 0; i < count; i++ ) {
                                        String cmd = array.getString(i);
                                        commands.add(cmd);
                                    }
                                } catch (JSONException e) {
                                    Log.d("CloudGetCommandsTask", "JSONException when decoding line (" +
                                            line.length() + " characters long) >" +
                                            line + "<");
                                    e.printStackTrace();
                                    // Discards any partly filled list, so an element that fails
                                    // midway never delivers an incomplete command set.
                                    commands = null;
                                }
                            }


                        }
                    } catch (IOException e) {
                        // The reply could not be read; commands is left null for the listener.
                        Log.d("CloudGetCommandsTask", "IOException: " + e.toString());
                    }
                }
            }
        }

        return null;
        }


    /**
     * This runs instead of handleFinished when the task was cancelled. It calls onCommandsCancelled
     * rather than onCommandsReceived, and it releases the lock after the listener returns.
     */
    protected void handleCancelled ( Void resultOfDoInBackground ) {
        Log.d("CloudGetCommandsTask", "Cancelled commands downloading from the cloud");
        listener.onCommandsCancelled();
        lock.release();
    }


    /**
     * The lock is released only after the listener returns, so a start() made from inside
     * onCommandsReceived is refused.
     */
    protected void handleFinished ( Void resultOfDoInBackground ) {
        Log.d("CloudGetCommandsTask", "Finished commands downloading from the cloud");
        listener.onCommandsReceived(commands);
        lock.release();
    }


    /**
     * AsyncTask calls this instead of onPostExecute once cancel() has been called on the task.
     */
    @Override
    protected void onCancelled ( Void result ) {
        this.handleCancelled(result);
    }


    @Override
    protected void onPostExecute ( Void result ) {
        this.handleFinished(result);
    }


}
