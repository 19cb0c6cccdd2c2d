/*
 * Merges one book's annotated bookmarks from the cloud with the local bookmark database, then
 * pushes local changes back. start() admits one download at a time through downloadLock.
 * doInBackground posts a getmark request to books.php and decodes the "marks" JSON array into
 * bookmarksById, keyed by markid. It then passes itself to loadBookmarks as listener, so onCount
 * and onBookmark sort each local bookmark into toStore (cloud newer) or toUpload (local newer or
 * unknown to the cloud), dropping matched ids from the map. Cloud-newer records update local notes
 * and the ids left in the map are inserted. onPostExecute hands toUpload to CloudAnnotUpdateTask
 * and releases the lock through reportSuccess.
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
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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

public class CloudAnnotGetTask extends AsyncTask<CloudAnnotGetTask.CloudAnnotGetParams, Void, Void>
                               implements BookmarksDatabase.BookmarkListener
{

    /**
     * Shared by all instances. start() takes it with tryAcquire, and only reportFailure or
     * reportSuccess release it, so at most one download runs at a time. A second start() while one
     * runs is dropped, not queued, also on the same thread: the lock is not reentrant.
     */
    private static final Semaphore downloadLock = new Semaphore(1);
    /**
     * Read from the params in doInBackground and reused in onPostExecute to build the upload
     * parameters.
     */
    private SharedPreferences preferences;
    /**
     * Kept so the UI-thread callbacks can reach the context and call reportFailure or
     * reportSuccess.
     */
    CloudAnnotGetParams params = null;
    /**
     * Length of the cloud "marks" array, counting entries later skipped for an empty locid; stays
     * 0 when the response is never decoded, and is the number reportSuccess logs.
     */
    int bookmarkCount = 0;
    /**
     * Cloud records keyed by markid; a repeated markid keeps the last one. onBookmark removes
     * every id that also exists locally, so after loadBookmarks only cloud-only records remain.
     */
    AbstractMap<String,BookmarksDatabase.BookmarkRecord> bookmarksById = null;
    //bookmarks having more recent versions in the Cloud, to be stored locally.
    List<BookmarksDatabase.BookmarkRecord> toStore = null;
    /**
     * Local records to send back: those the cloud lacks or holds an older timestamp for. Created
     * by onCount, so it stays null if the local scan never runs, which onPostExecute checks.
     */
    List<BookmarksDatabase.BookmarkRecord> toUpload = null;

    public CloudAnnotGetTask() {
        super();
    }

    @Override
    protected Void doInBackground(CloudAnnotGetParams... params) {
        CloudLogcat.log("CloudAnnotGetTask", "Entered CloudAnnotGetTask.doInBackground");
        // Only the first params element is used.
        this.params = params[0];
        preferences = params[0].getPreferences();
        List nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("action", "getmark"));
        nameValuePairs.add(new BasicNameValuePair("email", preferences.getString("cloud_email", null)));
        nameValuePairs.add(new BasicNameValuePair("token", preferences.getString("cloud_access_token", null)));
        nameValuePairs.add(new BasicNameValuePair("bookid", params[0].getBookId()));
        // The task itself is passed along to performCloudTransaction. A null response skips all
        // parsing; onPostExecute still runs and releases downloadLock.
        HttpResponse response = CloudStaticFunctions.performCloudTransaction("books.php", nameValuePairs,
            params[0].getContext(), preferences, this);
        if (response != null) {
            HttpEntity responseEntity = response.getEntity();
            long responseLength = responseEntity.getContentLength();
            // Only a negative length, which HttpEntity reports when the length is unknown, is
            // refused here. There is no upper bound like the other cloud tasks use, because the
            // reader below accepts a far longer line.
            if (responseLength < 0) {
                CloudLogcat.log("CloudAnnotGetTask","Bad response length: "+responseLength);
            }
            else {
                Header type = responseEntity.getContentType();
                if (type == null) {
                    CloudLogcat.log("CloudAnnotGetTask", "null content type header");
                }
                else {
                    String  headerName = type.getName();
                    String  headerValue = type.getValue();
                    // A mismatched content type is only logged; the body is still read and parsed.
                    if (!headerName.equals("Content-Type") || !headerValue.equals("text/plain")) {
                        CloudLogcat.log("CloudAnnotGetTask", "bad content type: name="+headerName+", value="+headerValue);
                    }
                    try {
                        BufferedReader read = new BufferedReader(new InputStreamReader(responseEntity.getContent()),
                            1048576);
                        // The whole reply is expected on one line; only that first line is read.
                        String line = read.readLine();
                        if (line == null) {
                            CloudLogcat.log("CloudAnnotGetTask", "nonexistent response text");
                        }
                        else {
                            // A line this long is refused before JSON parsing, so a reply that
                            // fills the reader's buffer is treated as too large to decode.
                            if (line.length() >= 1048574) {
                                CloudLogcat.log("CloudAnnotGetTask", "Response length overflows the buffer - JSON"+
                                    " decoding would take too long");
                            }
                            else {
                                // Server errors arrive as plain text starting with "Error: "
                                // instead of JSON; none of these branches reads or stores
                                // bookmarks.
                                if (line.startsWith("Error: ")) {
                                    CloudLogcat.log("CloudAnnotGetTask", "Error while trying to fetch annotated"+
                                        " bookmarks list: "+line);
                                    // A reply starting with the cloud_error_201 string clears the
                                    // saved access token through CloudStaticFunctions.
                                    if (line.startsWith(params[0].getContext().getResources().getString(R.string.cloud_error_201))) {
                                        CloudStaticFunctions.clearAccessToken(params[0].getContext(), preferences);
                                    }
                                    else {
                                        if (line.startsWith("Error: 202")) {
                                            CloudLogcat.log("CloudAnnotGetTask", "Invalid bookID "+params[0].getBookId());
                                        }
                                    }
                                }
                                else {
                                    // Checked once before decoding; a cancel after this point
                                    // still lets the database writes below run.
                                    if (!isCancelled()) {
                                        //grab the individual bookmarks out of the text line
                                        JSONObject responseJSON;
                                        try {
                                            responseJSON = new JSONObject(line);
                                            // getJSONArray throws when "marks" is missing or not
                                            // an array, which lands in the catch below.
                                            JSONArray bookmarks = responseJSON.getJSONArray("marks");
                                            bookmarkCount = bookmarks.length();
                                            // A capacity of twice the entry count keeps the map
                                            // below its default load factor. A count of 0 gives an
                                            // empty map, and the merge then only collects uploads.
                                            bookmarksById = new HashMap<String, BookmarksDatabase.BookmarkRecord>(
                                                                                                            bookmarkCount*2);
                                            for (int i = 0 ; i<bookmarkCount ; i++) {
                                                //get each individual bookmark
                                                JSONObject bookmark = bookmarks.getJSONObject(i);
                                                String locid = bookmark.getString("locid");
                                                // An empty locid marks an entry to skip. Any other
                                                // locid must itself be JSON object text, or the
                                                // JSONException aborts the whole decode.
                                                if (!"".equals(locid)) {
                                                    JSONObject locIDJSON = new JSONObject(locid);

                                                    BookmarksDatabase.BookmarkRecord record = new BookmarksDatabase.BookmarkRecord();
                                                    record.id = -1;
                                                    record.uuid = bookmark.getString("markid");
                                                    record.dcIdentifier = params[0].getBookId();
                                                    record.locid = locid;
                                                    if (bookmark.has("rangy")) {
                                                        record.rangy = bookmark.getString("rangy");
                                                    }
                                                    else {
                                                        record.rangy = null;
                                                    }
                                                    // The spine index comes from the nested pageinfo
                                                    // object, e.g. locid {"pageinfo":{"spine":3}} gives
                                                    // spineItemId 3; a missing pageinfo or spine also
                                                    // aborts the decode.
                                                    record.spineItemId = locIDJSON.getJSONObject("pageinfo").getInt("spine");
                                                    // tm and note are required, since getString throws
                                                    // if either is absent, while rangy above is optional
                                                    // and stays null when absent.
                                                    record.timestamp = bookmark.getString("tm");
                                                    record.notes = bookmark.getString("note");

                                                    CloudLogcat.log("CloudAnnotGetTask", "Bookmark "+i+
                                                        ": rangy="+record.rangy);
                                                    bookmarksById.put(record.uuid, record);
                                                    CloudLogcat.log("CloudAnnotGetTask","Decoded, from the JSON object,"+
                                                            " information for bookmark "+record.uuid+
                                                            " locid="+locid);
                                                }
                                                else {
                                                    CloudLogcat.log("CloudAnnotGetTask", "Due to empty locid, skipped bookmark "+
                                                        bookmark.getString("markid"));
                                                }
                                            }
                                        } catch (JSONException e) {
                                            CloudLogcat.log("CloudAnnotGetTask", "JSONException when decoding line"+
                                                " (" + line.length() + " characters long) >" + line + "<");
                                            e.printStackTrace();
                                            // Returning here skips the database merge entirely,
                                            // leaving toStore and toUpload null. onPostExecute
                                            // then uploads nothing but still calls reportSuccess
                                            // with the count already set.
                                            return null;
                                        }
                                        // Must exist before loadBookmarks, because onBookmark adds
                                        // cloud-newer records to it.
                                        toStore = new ArrayList<BookmarksDatabase.BookmarkRecord>(bookmarkCount);
                                        try {
                                            //scan the current bookmark database to see which local bookmarks already exist for this book.
                                            BookmarksDatabase.getInstance(params[0].getContext()).loadBookmarks(params[0].getBookId(), this);
                                            for (BookmarksDatabase.BookmarkRecord record : toStore) {
                                                // Each cloud-newer record overwrites the matching
                                                // local bookmark's notes through
                                                // updateBookmarkNotes.
                                                BookmarksDatabase.getInstance(params[0].getContext()).updateBookmarkNotes(record);
                                            }
                                        } catch (BookmarksDatabase.BookmarksSQLException e) {
                                            e.printStackTrace();
                                            // A database failure here skips the insert step;
                                            // whatever toUpload already holds is still uploaded by
                                            // onPostExecute.
                                            return null;
                                        }
                                        //the local database has now been updated by the bookmarks coming
                                        //from the Cloud. Add the Cloud bookmarks still unknown locally.

                                        Collection<BookmarksDatabase.BookmarkRecord> bmCollection = bookmarksById.values();
                                        try {
                                            for (BookmarksDatabase.BookmarkRecord record : bmCollection) {
                                                BookmarksDatabase.getInstance(params[0].getContext()).insertBookmark(record.uuid, record.dcIdentifier,
                                                    record.locid, record.rangy, record.spineItemId,
                                                    record.notes, record.timestamp);
                                            }
                                        } catch (BookmarksDatabase.BookmarksSQLException e) {
                                            // The first failing insert ends the loop, so later
                                            // records are not inserted, and the task still
                                            // finishes through onPostExecute.
                                            e.printStackTrace();
                                        }

                                    } //not cancelled
                                } //not an "Error: "
                            }
                        }
                    } catch (IOException e) {
                        // An IOException while reading is only logged; the task ends normally and
                        // reportSuccess runs.
                        CloudLogcat.log("CloudAnnotGetTask", "IOException: "+e.toString());
                    }
                } //got non-null content type header
            } //got bookmark list
        } //performed a cloud transaction
        return null;
    }

    @Override
    public void onCount(int count) {
        // Receives the number of local bookmarks and sizes toUpload to it.
        toUpload = new ArrayList<BookmarksDatabase.BookmarkRecord>(count);
    }

    @Override
    public void onBookmark(BookmarksDatabase.BookmarkRecord bookmark) {
        // Relies on bookmarksById having been built, which doInBackground does before calling
        // loadBookmarks.
        if (bookmarksById.containsKey(bookmark.uuid)) {
            //pick the one with more recent modification date
            int diff = bookmarksById.get(bookmark.uuid).timestamp.compareTo(bookmark.timestamp);
            if (diff > 0) {
                //the bookmark in the cloud is more recent. Store locally
                toStore.add(bookmarksById.get(bookmark.uuid));
            }
            else if (diff < 0) {
                //the locally-stored bookmark is more recent. Add to the list of bookmarks to upload
                toUpload.add(bookmark);
            }
            // A matched id is removed whatever the comparison gave, so it is not inserted again as
            // a new bookmark.
            bookmarksById.remove(bookmark.uuid);
        }
        else {
            //bookmark known locally but not in the Cloud. Add it to the list of bookmarks to upload
            toUpload.add(bookmark);
        }
    }

    @Override
    protected void onCancelled(Void aVoid)
    {
        CloudLogcat.log("CloudAnnotGetTask", "Cancelled annotated bookmarks downloading from the cloud");
        // Runs instead of onPostExecute after a cancel; releases downloadLock through
        // reportFailure and starts no upload.
        params.reportFailure();
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        CloudLogcat.log("CloudAnnotGetTask", "Finished annotated bookmarks downloading from the cloud");

        //start uploading new bookmarks to the Cloud
        if ((toUpload != null) && (toUpload.size() > 0)) {
            // The upload runs as its own AsyncTask. reportSuccess below does not wait for it, so
            // downloadLock can be taken again while the upload is still running.
            CloudAnnotUpdateTask uploader = new CloudAnnotUpdateTask();
            CloudAnnotUpdateTask.CloudAnnotUpdateParams updateParams = new CloudAnnotUpdateTask.CloudAnnotUpdateParams(params.getContext(),
                preferences, toUpload);
            uploader.execute(updateParams);
        }
        else {
            CloudLogcat.log("CloudAnnotGetTask", "No new bookmarks to upload to the Cloud");
        }

        // Also reached after the early returns and errors in doInBackground, so the lock is
        // released on every run that was not cancelled.
        params.reportSuccess(bookmarkCount);
    }

    /**
     * reportFailure and reportSuccess each release downloadLock and must run exactly once per
     * successful start(). The lock has no owner thread, so start() may be called on any thread.
     */
    public static class CloudAnnotGetParams {
        private Context context;
        private SharedPreferences preferences;
        private String bookId;

        public CloudAnnotGetParams(Context context, SharedPreferences preferences, String bookId)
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

        protected void reportFailure()
        {
            CloudLogcat.log("CloudAnnotGetTask", "Failed to download bookmarks from the Cloud");
            downloadLock.release();
        }

        protected void reportSuccess(int bookmarkCount)
        {
            CloudLogcat.log("CloudAnnotGetTask", "Successfully downloaded " + bookmarkCount + " bookmarks," +
                " will sync any new bookmarks to the Cloud.");
            downloadLock.release();
        }
    }

    public static void start(CloudAnnotGetParams params)
    {
        // tryAcquire never blocks: when another download holds the lock, this call only logs and
        // returns.
        if (downloadLock.tryAcquire()) {
            CloudAnnotGetTask getter = new CloudAnnotGetTask();
            getter.execute(params);
        }
        else {
            CloudLogcat.log("CloudAnnotGetTask", "Tried to start an CloudAnnotGetTask while another annotated "+
                "bookmarks download instance was running.");
        }
    }

}
