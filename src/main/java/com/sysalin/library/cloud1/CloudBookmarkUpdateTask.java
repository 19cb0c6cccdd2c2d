/*
 * Sends the current reading position of one book to the cloud as an "updatebookmark" request to
 * books.php. doInBackground takes the book and preferences from a BookmarkUpdateParams and returns
 * quietly unless the user is logged in and the bookmark converts to JSON. It then sends email,
 * token, dc:identifier, percent position and that JSON. The one-line text reply is only logged,
 * except that a reply starting with the cloud_error_201 resource clears the stored access token.
 * Nothing is returned to the caller; onCancelled and onPostExecute only write log lines.
 */
package com.sysalin.library.cloud1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CloudBookmarkUpdateTask extends AsyncTask<CloudBookmarkUpdateTask.BookmarkUpdateParams, Void, Void> {

    @Override
    protected Void doInBackground(BookmarkUpdateParams... params) {
        CloudLogcat.log ("CloudBookmarkUpdateTask", "Entered CloudBookmarkUpdateTask.doInBackground");

        // Only the first params element is read; any further elements are ignored.
        if (params[0] == null) {
            return null;
        }
        EpubRecord currentBook = params[0].getBook();
        Context context = currentBook.getContext();
        SharedPreferences preferences = params[0].getPreferences();
        
        // Nothing is sent unless CloudStaticFunctions.isLoggedIn accepts the preferences.
        if (! CloudStaticFunctions.isLoggedIn(preferences)) {
            return null;
        }

        String locid = currentBook.getBookmark().toJson();
        if (locid == null) {
            CloudLogcat.log ("CloudBookmarkUpdateTask", "Current book's bookmark conversion into JSON failed");
            return null;
        }

        List<NameValuePair> params_list = new ArrayList<NameValuePair>(6);
        params_list.add(new BasicNameValuePair("action", "updatebookmark"));
        // The credentials come from the "cloud_email" and "cloud_access_token" preference keys,
        // with null when a key is absent.
        params_list.add(new BasicNameValuePair("email", preferences.getString("cloud_email", null)));
        params_list.add(new BasicNameValuePair("token", preferences.getString("cloud_access_token", null)));
        params_list.add(new BasicNameValuePair("bookid", currentBook.getDcIdentifier()));
        // The position is sent with one decimal, e.g. 37.25 becomes "37.3", always with a point.
        params_list.add(new BasicNameValuePair("location", String.format(Locale.US, "%.1f", currentBook.bookPositionInPercentNow(preferences))));
        params_list.add(new BasicNameValuePair("locid", locid));
        
        // The task itself is passed to the transaction, and a null response ends the task without
        // further logging.
        HttpResponse response = CloudStaticFunctions.performCloudTransaction ("books.php", params_list, context, preferences, this);

        if (response == null) {
            return null;
        }
        
        HttpEntity entity = response.getEntity();
        long responseLength = entity.getContentLength();
        // Accepts only a known length of at most cloud_max_token_length; a negative (unknown)
        // length is rejected as well.
        if (responseLength > context.getResources().getInteger(R.integer.cloud_max_token_length) || responseLength < 0) {
            CloudLogcat.log ("CloudBookmarkUpdateTask", "Bad response length: " + responseLength);
            return null;
        }
        
        Header contentType = entity.getContentType();
        if (contentType == null) {
            CloudLogcat.log ("CloudBookmarkUpdateTask", "null content type header");
            return null;
        }
        String headerName = contentType.getName();
        String headerValue = contentType.getValue();
        if (!headerName.equals("Content-Type") || !headerValue.equals("text/plain")) {
            CloudLogcat.log ("CloudBookmarkUpdateTask", "bad content type: name=" + headerName + ", value=" + headerValue);
            // fall through and try to parse the response anyway
        }
        
        try {
            // Reads only the first line of the reply; exactly "Success" is the one reply treated
            // as success.
            BufferedReader reader = new BufferedReader (new InputStreamReader(entity.getContent()), context.getResources().getInteger(R.integer.cloud_max_token_length));
            String responseLine = reader.readLine();
            if (responseLine == null) {
                CloudLogcat.log ("CloudBookmarkUpdateTask", "nonexistent response");
            } else if (responseLine.equals("Success")) {
                CloudLogcat.log ("CloudBookmarkUpdateTask", "Successfully updated the book's bookmark on the server: " + locid);
            } else {
                CloudLogcat.log ("CloudBookmarkUpdateTask", "Error while trying to submit bookmark: " + responseLine);
                if (responseLine.startsWith(context.getResources().getString(R.string.cloud_error_201))) {
                    CloudStaticFunctions.clearAccessToken(context, preferences);
                }
            }
        } catch (IOException e) {
            CloudLogcat.log ("CloudBookmarkUpdateTask", "IOException: " + e.toString());
            return null;
        }
        
        return null;
    }
    
    @Override
    protected void onCancelled (Void v) {
        logCancelled (v);
    }

    @Override
    protected void onPostExecute (Void v) {
        logFinished (v);
    }

    /**
     * Both logging hooks are protected, so a subclass can replace them without touching
     * onCancelled or onPostExecute.
     */
    protected void logCancelled (Void v) {
        CloudLogcat.log ("CloudBookmarkUpdateTask", "Cancelled bookmark update on the cloud");
    }

    protected void logFinished (Void v) {
        CloudLogcat.log ("CloudBookmarkUpdateTask", "Finished bookmark update on the cloud");
    }

    /**
     * Carries the book and preferences into doInBackground; the Context used there comes from the
     * book.
     */
    public static class BookmarkUpdateParams {
        private EpubRecord book;
        private SharedPreferences preferences;
        
        public BookmarkUpdateParams (EpubRecord book, SharedPreferences preferences) {
            this.book = book;
            this.preferences = preferences;
        }
        
        public EpubRecord getBook () {
            return book;
        }
        
        public SharedPreferences getPreferences () {
            return preferences;
        }
    }
}
