/*
 * Sends one message (book id, numeric code and text) to the "message" action of books.php in the
 * background, and accepts only the single reply line "Ok". The static send() starts a task only
 * when isLoggedIn, and sendMessage checks again before posting. Each failure after the post is
 * made (no response, bad length or content type, error line, unknown line, IOException) calls
 * cancel(false), so onCancelled logs instead of onPostExecute.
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
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CloudMsgSendTask extends AsyncTask<Void, Void, Void> {
    /**
     * The ellipsis is one character, so the limit is 19999 and a truncated message is exactly
     * 20000 characters long.
     */
    private static final int MAX_MESSAGE_LENGTH = 20000 - "\u2026".length();

    private Context context;
    private SharedPreferences preferences;

    private String bookId;
    private int code;
    private String message;


    public CloudMsgSendTask ( Context context, SharedPreferences preferences, String bookId, int code, String message ) {
        this.context = context;
        this.preferences = preferences;
        this.bookId = bookId;
        this.code = code;
        // Example: a 25000-character message becomes its first 19999 characters plus "…". The
        // message must be non-null, since length() is called on it.
        this.message = ( message.length() > MAX_MESSAGE_LENGTH ) ?
                message.substring(0, MAX_MESSAGE_LENGTH) + "\u2026" :   // horizontal ellipsis
                message;
    }


    @Override
    protected Void doInBackground ( Void... params ) {
        return this.sendMessage(params);
    }


    protected Void sendMessage ( Void... params ) {
         // At most the first 1000 characters of the message are logged.
         Log.d("CloudMsgSendTask", "Entered CloudMsgSendTask.doInBackground, book=" + bookId + ", code=" + code + ", " +
                "message=" + ( ( message.length() > 1000 ) ?
                message.substring(0, 1000) :
                message ) );

        // Checked again in the background. If the token was removed in the meantime, nothing is
        // sent and the task is not cancelled, so onPostExecute runs.
        if ( CloudStaticFunctions.isLoggedIn(preferences) ) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
            nameValuePairs.add(new BasicNameValuePair("action", "message"));
            nameValuePairs.add(new BasicNameValuePair("email", preferences.getString("cloud_email", null)));
            nameValuePairs.add(new BasicNameValuePair("token", preferences.getString("cloud_access_token", null)));
            nameValuePairs.add(new BasicNameValuePair("bookid", bookId));
            nameValuePairs.add(new BasicNameValuePair("code", String.valueOf(code)));
            nameValuePairs.add(new BasicNameValuePair("message", message));
            HttpResponse response = CloudStaticFunctions.performCloudTransaction("books.php", nameValuePairs, context, preferences, this);
            if ( response == null ) {
                this.cancel(false);
            } else {
                HttpEntity entity = response.getEntity();
                long entityLength = entity.getContentLength();
                // The reply must have a known length no larger than the cloud_max_token_length
                // resource value; a negative, unknown length is rejected as well.
                if ( entityLength > context.getResources().getInteger(R.integer.cloud_max_token_length) || entityLength < 0L ) {
                    Log.d("CloudMsgSendTask", "Bad response length: " + entityLength);
                    this.cancel(false);
                } else {
                    Header header = entity.getContentType();
                    if ( header == null ) {
                        Log.d("CloudMsgSendTask", "null content type header");
                        this.cancel(false);
                    } else {
                        String headerName = header.getName();
                        String headerText = header.getValue();
                        // Both the header name and the exact value "text/plain" must match, or the
                        // task is cancelled.
                        if ( ! headerName.equals("Content-Type") || ! headerText.equals("text/plain") ) {
                            Log.d("CloudMsgSendTask", "bad content type: name=" + headerName + ", value=" + headerText);
                            this.cancel(false);
                        } else {
                            BufferedReader reader;
                            try {
                                // The reader's buffer size comes from the same resource that
                                // bounds the reply length.
                                reader = new BufferedReader(new InputStreamReader(entity.getContent()), context.getResources()
                                        .getInteger(R.integer.cloud_max_token_length));
                                String line = reader.readLine();
                                if ( line == null ) {
                                    Log.d("CloudMsgSendTask", "nonexistent response");
                                    this.cancel(false);

                                } else if ( line.equals("Ok") ) {
                                    Log.d("CloudMsgSendTask", "server received the 'message' notification");

                                } else if ( line.startsWith("Error: ") ) {
                                    Log.d("CloudMsgSendTask", "Error while trying to submit message: " + line);
                                    // Clearing the token on the cloud_error_201 reply makes later
                                    // send() calls do nothing, because isLoggedIn then returns
                                    // false.
                                    if ( line.startsWith(context.getResources().getString(R.string.cloud_error_201)) )
                                        CloudStaticFunctions.clearAccessToken(context, preferences);
                                    this.cancel(false);

                                } else {
                                    // Any other first line is treated as a failure and cancels the
                                    // task.
                                    Log.d("CloudMsgSendTask", "Unknown error in response: " + line);
                                    this.cancel(false);

                                }

                            } catch (IOException e) {
                                Log.d("CloudMsgSendTask", "IOException: " + e.toString());
                                this.cancel(false);

                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    protected void handleCancelled ( Void resultOfDoInBackground ) {
        Log.d("CloudMsgSendTask", "Cancelled message update on the cloud");
    }


    protected void handleFinished ( Void resultOfDoInBackground ) {
        Log.d("CloudMsgSendTask", "Finished message update on the cloud");
    }


    @Override
    protected void onCancelled ( Void result ) {
        this.handleCancelled(result);
    }


    @Override
    protected void onPostExecute ( Void result ) {
        this.handleFinished(result);
    }


    /**
     * Does nothing when not logged in, so no task is created and no callback is logged.
     */
    public static void send ( Context context, SharedPreferences preferences, String bookId, int code, String message ) {
        if ( CloudStaticFunctions.isLoggedIn(preferences) )
            new CloudMsgSendTask(context, preferences, bookId, code, message).execute();
    }
}
