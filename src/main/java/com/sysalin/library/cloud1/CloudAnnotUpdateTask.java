/*
 * Uploads a batch of local bookmarks for one book to the cloud. When the user is logged in,
 * doInBackground serializes the records with toJson and posts them to books.php with action
 * updatemark. It then checks the single-line text reply, where only an exact "Success" counts as
 * done. A reply starting with the cloud_error_201 string clears the stored access token. The book
 * id sent is taken from the first record, so every record in the batch is expected to share it.
 */
package com.sysalin.library.cloud1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.sysalin.epub.epubreader.R;
import com.sysalin.library.bookmark.BookmarksDatabase;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudAnnotUpdateTask extends AsyncTask<CloudAnnotUpdateTask.CloudAnnotUpdateParams, Void, Void>
{
    public CloudAnnotUpdateTask() {
        super();
    }

    @Override
    protected Void doInBackground(CloudAnnotUpdateParams... params)
    {
        CloudLogcat.log("CloudAnnotUpdateTask", "Entered CloudAnnotUpdateTask.doInBackground");
        // Only params[0] is used; when not logged in the task ends without contacting the server.
        if (params != null) {
            Context context = params[0].getContext();
            SharedPreferences preferences = params[0].getPreferences();
            if (CloudStaticFunctions.isLoggedIn(preferences))
            {
                // toJson returns null after a JSONException, which ends the task before any
                // request is made.
                JSONObject bookmarks = params[0].toJson();
                if (bookmarks == null) {
                    CloudLogcat.log("CloudAnnotUpdateTask", "Annotation's conversion into JSON failed");
                    return null;
                }
                String bookmarksStr = bookmarks.toString();
                if (bookmarksStr == null) {
                    CloudLogcat.log("CloudAnnotUpdateTask", "Jsonified annotatino's conversion into String failed");
                    return null;
                }
                List nameValuePairs = new ArrayList<NameValuePair>(5);
                nameValuePairs.add(new BasicNameValuePair("action", "updatemark"));
                nameValuePairs.add(new BasicNameValuePair("email", preferences.getString("cloud_email", null)));
                nameValuePairs.add(new BasicNameValuePair("token", preferences.getString("cloud_access_token", null)));
                nameValuePairs.add(new BasicNameValuePair("bookid", params[0].getBookId()));
                // The whole batch travels as one JSON text in the marks field.
                nameValuePairs.add(new BasicNameValuePair("marks", bookmarksStr));
                HttpResponse response = CloudStaticFunctions.performCloudTransaction("books.php", nameValuePairs,
                    context, preferences, this);
                if (response != null) {
                    HttpEntity responseEntity = response.getEntity();
                    long responseLength = responseEntity.getContentLength();
                    // The cloud_max_token_length resource both bounds the declared length here and
                    // sizes the reader buffer below; a negative (unknown) length is refused too.
                    if (responseLength > context.getResources().getInteger(R.integer.cloud_max_token_length) ||
                        responseLength < 0)
                    {
                        CloudLogcat.log("CloudAnnotUpdateTask", "Bad response length: "+responseLength);
                    }
                    else {
                        Header type = responseEntity.getContentType();
                        if (type == null) {
                            CloudLogcat.log("CloudAnnotUpdateTask", "null content type header");
                        }
                        else {
                            String  headerName = type.getName();
                            String  headerValue = type.getValue();
                            // Unlike CloudAnnotGetTask, a mismatched content type ends the task
                            // without reading the body.
                            if (!headerName.equals("Content-Type") || !headerValue.equals("text/plain")) {
                                CloudLogcat.log("CloudAnnotUpdateTask", "bad content type: name="+headerName+", value="+headerValue);
                            }
                            else {
                                try {
                                    BufferedReader read = new BufferedReader(new InputStreamReader(responseEntity.getContent()),
                                        context.getResources().getInteger(R.integer.cloud_max_token_length));
                                    String line = read.readLine();
                                    if (line == null) {
                                        CloudLogcat.log("CloudAnnotUpdateTask", "nonexistent response");
                                    }
                                    else {
                                        // Any other line, including one that only starts with
                                        // "Success", is handled as an error.
                                        if (line.equals("Success")) {
                                            CloudLogcat.log("CloudAnnotUpdateTask", "Successfully updated the book's bookmark on the server: "+bookmarksStr);
                                        }
                                        else {
                                            CloudLogcat.log("CloudAnnotUpdateTask", "Error while trying to submit bookmark: "+line);
                                            if (line.startsWith(context.getResources().getString(R.string.cloud_error_201))) {
                                                CloudStaticFunctions.clearAccessToken(context, preferences);
                                            }
                                            else {
                                                if (line.startsWith("Error: 202")) {
                                                    CloudLogcat.log("CloudAnnotUpdateTask", "Invalid bookID "+params[0].getBookId());
                                                }
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    CloudLogcat.log("CloudAnnotUpdateTask", "IOException: "+e.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onCancelled(Void aVoid)
    {
        CloudLogcat.log("CloudAnnotUpdateTask", "Cancelled bookmark update on the cloud");
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        CloudLogcat.log("CloudAnnotUpdateTask", "Finished bookmark update on the cloud");
    }

    public static class CloudAnnotUpdateParams {
        private Context context;
        private SharedPreferences preferences;
        private List<BookmarksDatabase.BookmarkRecord> bookmarks;
        private String bookId;

        public CloudAnnotUpdateParams(Context context, SharedPreferences preferences,
                                      List<BookmarksDatabase.BookmarkRecord> bookmarks)
        {
            this.context = context;
            this.preferences = preferences;
            this.bookmarks = bookmarks;
            // get(0) requires a non-empty list, or it throws IndexOutOfBoundsException;
            // CloudAnnotGetTask builds these params only when toUpload has entries.
            bookId = bookmarks.get(0).dcIdentifier;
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

        /**
         * Builds {"marks":[...]} with the keys CloudAnnotGetTask reads back (markid, locid, rangy,
         * note, tm). org.json drops a key whose value is null, so a null rangy or note is left out
         * and loc never appears.
         */
        public JSONObject toJson()
        {
            JSONObject ret;
            try {
                JSONArray bookmarksJSON = new JSONArray();
                for (BookmarksDatabase.BookmarkRecord bm : bookmarks) {
                    JSONObject bookmarkJSON = new JSONObject();
                    bookmarkJSON.put("markid", bm.uuid);
                    bookmarkJSON.put("locid", bm.locid);
                    bookmarkJSON.put("rangy", bm.rangy);
                    bookmarkJSON.put("note", bm.notes);
                    bookmarkJSON.put("tm", bm.timestamp);
                    bookmarkJSON.put("loc", null);
                    bookmarksJSON.put(bookmarkJSON);
                }
                ret = new JSONObject();
                ret.put("marks", bookmarksJSON);
            } catch (JSONException e) {
                // A null return tells doInBackground to stop before sending.
                ret = null;
                e.printStackTrace();
            }
            return ret;
        }
    }
}
