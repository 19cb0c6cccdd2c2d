/*
 * Asks the cloud to delete books for a logged-in user, posting action delbook with each book id to
 * books.php. doInBackground walks every params object it gets and skips null entries and those
 * whose preferences show no login. For each book it checks the one-line reply, where an exact
 * "Success" means deleted. A null response, an out-of-range length or an IOException returns at
 * once and abandons the books still queued, while a missing content-type header only skips the
 * current book. A reply starting with the cloud_error_201 string clears the access token.
 */
package com.sysalin.library.cloud1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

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

public class CloudBookDeleteTask extends AsyncTask<CloudBookDeleteTask.CloudBookDeleteParams, Void, Void>
{

    protected Void doInBackground(CloudBookDeleteParams... bookLists)
    {
        CloudLogcat.log("CloudBookDeleteTask", "Entered CloudBookDeleteTask.doInBackground");
        // Each element carries its own context and preferences, so login is checked per book.
        for (CloudBookDeleteParams params : bookLists)
        {
            if (params == null) continue;
            CloudLogcat.log("CloudBookDeleteTask", "Preparing to delete book "+params.getBookId());
            SharedPreferences preferences = params.getPreferences();
            if (CloudStaticFunctions.isLoggedIn(preferences)) {
                List nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("action", "delbook"));
                nameValuePairs.add(new BasicNameValuePair("email", preferences.getString("cloud_email", null)));
                nameValuePairs.add(new BasicNameValuePair("token", preferences.getString("cloud_access_token", null)));
                nameValuePairs.add(new BasicNameValuePair("bookid", params.getBookId()));
                HttpResponse response = CloudStaticFunctions.performCloudTransaction("books.php", nameValuePairs,
                    params.getContext(), preferences, this);
                // Returning here, rather than continuing, leaves any later books in bookLists
                // unprocessed.
                if (response == null) {
                    return null;
                }
                HttpEntity responseEntity = response.getEntity();
                long responseLength = responseEntity.getContentLength();
                if (responseLength > params.getContext().getResources().getInteger(R.integer.cloud_max_token_length) ||
                        responseLength < 0) {
                    CloudLogcat.log("CloudBookDeleteTask", "Bad response length: " + responseLength);
                    return null;
                }
                Header type = responseEntity.getContentType();
                if (type == null) {
                    // Only this book is skipped; the loop goes on to the next one.
                    CloudLogcat.log("CloudBookDeleteTask", "null content type header");
                }
                else {
                    String  headerName = type.getName();
                    String  headerValue = type.getValue();
                    // A mismatched content type is logged and the body is still read.
                    if (!headerName.equals("Content-Type") || !headerValue.equals("text/plain")) {
                        CloudLogcat.log("CloudBookDeleteTask", "bad content type: name=" + headerName + ", value=" + headerValue);
                    }
                    try {
                        BufferedReader read = new BufferedReader(new InputStreamReader(responseEntity.getContent()),
                            params.getContext().getResources().getInteger(R.integer.cloud_max_token_length));
                        String line = read.readLine();
                        if (line == null)
                            CloudLogcat.log("CloudBookDeleteTask", "nonexistent response");
                        else if (line.equals("Success"))
                            CloudLogcat.log("CloudBookDeleteTask", "Successfully deleted the book from the cloud");
                        else
                        {
                            CloudLogcat.log("CloudBookDeleteTask", "Error while trying to delete book: "+line);
                            // Other error replies are only logged and the loop moves on.
                            if (line.startsWith(params.getContext().getResources().getString(R.string.cloud_error_201)))
                            {
                                CloudStaticFunctions.clearAccessToken(params.getContext(), preferences);
                            }
                        }
                    } catch (IOException e1) {
                        CloudLogcat.log("CloudBookDeleteTask", "IOException: "+e1.toString());
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Both callbacks are empty, so callers get no completion or failure signal from this task.
     */
    @Override
    protected void onCancelled(Void aVoid)
    {}

    @Override
    protected void onPostExecute(Void aVoid)
    {}

    /**
     * Plain holder for one book deletion request.
     */
    public static class CloudBookDeleteParams {
        private Context context;
        private SharedPreferences preferences;
        private String bookId;

        public CloudBookDeleteParams(Context context, SharedPreferences preferences, String bookId)
        {
            this.context = context;
            this.preferences = preferences;
            this.bookId = bookId;
        }

        public Context getContext()
        {
            return context;
        }

        public SharedPreferences getPreferences()
        {
            return preferences;
        }

        public String getBookId()
        {
            return bookId;
        }
    }
}
