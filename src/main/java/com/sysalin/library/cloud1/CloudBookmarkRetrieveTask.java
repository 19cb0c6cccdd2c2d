package com.sysalin.library.cloud1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.EpubSQLException;
import com.sysalin.epub.epubreader.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the cloud bookmark for one book and stores it when the cloud timestamp is newer than the
 * local last access. Only the first target passed to execute() is used.
 */
public class CloudBookmarkRetrieveTask extends AsyncTask<CloudBookmarkRetrieveTask.BookmarkTarget, Void, Void> {
	private BookmarkTarget target;
	
	/**
	 * <p>Class specifying a record of bookmark object that will
	 * be updated and the place where the needed access parameters
	 * are stored.
	 */
	public static class BookmarkTarget {
		private EpubRecord book;
		private SharedPreferences prefs;
		
		public BookmarkTarget(EpubRecord epub, SharedPreferences prefs) {
			this.book = epub;
			this.prefs = prefs;
		}

		public EpubRecord getBook() {
			return book;
		}

		public SharedPreferences getPrefs() {
			return prefs;
		}

		/**
		 * Empty hooks for subclasses. onPostExecute calls onBookmarkSucceeded on every normal
		 * return, including when nothing was updated.
		 */
		protected void onBookmarkFailed() { }

		protected void onBookmarkSucceeded() { }
	};
	
	/*
	 * Date format used to save the last access date
	 */
	private static SimpleDateFormat lastAccessDateFormat = null;

	/*
	 * Date format used to save/decode bookmark's timestamp
	 */
	private static SimpleDateFormat bookmarkDateFormat = null;
		
	/**
	 * Method running in separate context. It retrieves bookmark
	 * position from the cloud server and uses the received information
	 * to update the bookmark position within the EPUB file if the
	 * Cloud's version is newer.
	 * 
	 */
	@Override
	protected Void doInBackground(BookmarkTarget...targets) {
		CloudLogcat.log("CloudBookmarkR_T_", "Entered CloudBookmarkRetrieveTask.doInBackground");
		// Stored in a field because onCancelled and onPostExecute need it after this method.
		target = targets[0];
		if (target != null) {
			Context context = target.getBook().getContext();
			if (CloudStaticFunctions.isLoggedIn(target.getPrefs())) {
				// prepare HTTP request with the server
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("action", "getbookmark"));
				nameValuePairs.add(new BasicNameValuePair("email", target.getPrefs().getString("cloud_email", null)));
				nameValuePairs.add(new BasicNameValuePair("token", target.getPrefs().getString("cloud_access_token", null)));
				nameValuePairs.add(new BasicNameValuePair("bookid", target.getBook().getDcIdentifier()));
				// perform the actual transaction
		    	HttpResponse response = CloudStaticFunctions.performCloudTransaction("books.php", nameValuePairs, context, target.getPrefs(), this);
		    	if (response == null) {
		    		// no response from the Cloud, nothing to update
		    	} else {
			    	HttpEntity entity = response.getEntity();
			    	long length = entity.getContentLength();
					// Unknown lengths (negative) and bodies longer than the reader buffer are
					// refused. Lengths from 0 up to the maximum inclusive are accepted.
					if (length <= context.getResources().getInteger(R.integer.cloud_max_token_length) && length >= 0)	{
						Header contentTypeHeader = entity.getContentType();
						if (contentTypeHeader == null) {
							CloudLogcat.log("CloudBookmarkR_T_", "null content type header");
						} else {
							String contentTypeHeaderName = contentTypeHeader.getName();
							String contentTypeHeaderValue = contentTypeHeader.getValue();
							if (!contentTypeHeaderName.equals("Content-Type") || !contentTypeHeaderValue.equals("text/plain"))
								CloudLogcat.log("CloudBookmarkR_T_", "bad content type: name=" + contentTypeHeaderName + ", value=" + contentTypeHeaderValue);
					    	try {
					    		BufferedReader bf = new BufferedReader(new InputStreamReader(entity.getContent()), context.getResources().getInteger(R.integer.cloud_max_token_length));
					    		String line = bf.readLine();
					    		// check if some data was actually received
					    		if (line == null)
					    			CloudLogcat.log("CloudBookmarkR_T_", "nonexistent response");
			    				else if (line.startsWith("Bookmark ")) {
			    					try {
	    								CloudLogcat.log("CloudBookmarkR_T_", "response from the Cloud: >" + line + "<");
	    								// The JSON object follows the "Bookmark " prefix on the
	    								// same line.
	    								JSONObject bookmarkObject = new JSONObject(line.substring("Bookmark ".length()));
	    								// check that the bookmark belongs to this book
	    								if (!bookmarkObject.getString("bookid").equals(target.getBook().getDcIdentifier())) {
	    									CloudLogcat.log("CloudBookmarkR_T_", "Got bookmark for the wrong book:" + bookmarkObject.getString("bookid") + ", we expected book:" + target.getBook().getDcIdentifier());
	    									// Another book's place is neither applied nor saved, and
	    									// this book keeps its own.
	    									return null;
		    							}
	    								// Both formats are created together, so testing one is
	    								// enough. They are static and shared by all instances.
	    								if (bookmarkDateFormat == null) {
	    									lastAccessDateFormat = new SimpleDateFormat(context.getResources().getString(R.string.iso_date_format));
	    									bookmarkDateFormat = new SimpleDateFormat(context.getResources().getString(R.string.iso_date_format_bookmark_timestamp));
	    								}
	    								/*
	    								 * Update the bookmark position only if the cloud has given us
	    								 * more up-to-date state for this bookmark:
	    								 */
	    								String lastAccessString = target.getBook().getLastAccess();
	    								String mdate = bookmarkObject.has("tm") ? bookmarkObject.getString("tm") : null;
	    								// Both times are reduced to whole seconds. A missing or
	    								// unreadable value counts as 0, so such a cloud time never wins.
	    								Date fileDate = (lastAccessString == null) ? null : lastAccessDateFormat.parse(lastAccessString, new ParsePosition(0));
	    								Date cloudDate = (mdate == null) ? null : bookmarkDateFormat.parse(mdate, new ParsePosition(0));
	    								long fileLastAccessDate = (fileDate == null) ? 0L : fileDate.getTime()/1000;
	    								long cloudLastAccessDate = (cloudDate == null) ? 0L : cloudDate.getTime()/1000;
	    								long serverTimeOffset = target.getPrefs().getLong("server_time_offset", 0);
	    								CloudLogcat.log("CloudBookmarkR_T_", "Cloud automatic bookmark timestamp: " + mdate + ", converted into " + cloudLastAccessDate +
	    																	 " --- Last EPUB's access time: " + target.getBook().getLastAccess() + ", converted into " + fileLastAccessDate +
	    																	 " --- Server time offset: " +serverTimeOffset);
	    								// The cloud wins only when strictly later than local time
	    								// plus the stored server offset. Example: local 1000 s
	    								// with offset 30 requires cloud 1031 s or later. The book
	    								// is saved to the database whether or not the bookmark
	    								// changed.
	    								if (cloudLastAccessDate > fileLastAccessDate + serverTimeOffset) {
		    								// Save new bookmark if it is truly a valid position info
		    								if (!target.getBook().restoreBookmark(bookmarkObject.getString("locid"))) {
		    									CloudLogcat.log("CloudBookmarkR_T_", "Malformatted locid in the bookmark:" + bookmarkObject.getString("locid") + ", clearing the bookmark");
		    									target.getBook().recordPosition(0, 1, 10020, null);
		    								}
	    								} else
	    									CloudLogcat.log("CloudBookmarkR_T_", "Skipped bookmark update due to Cloud's version being too old");
	    								// save all changes in the book to database
	    								EpubDatabase.getInstance(context).updateEpub(target.getBook(), false);
	    							} catch (JSONException e) {
										CloudLogcat.log("CloudBookmarkR_T_", "JSONException when decoding the provided bookmark information");
										return null;
									} catch (EpubSQLException e) {
										CloudLogcat.log("CloudBookmarkR_T_", "EpubSQLException when trying to save the bookmark");
										e.printStackTrace();
									}
		    						CloudLogcat.log("CloudBookmarkR_T_", "Successfully updated the book's bookmark on the client: " + line);
			    				} else {
									CloudLogcat.log("CloudBookmarkR_T_", "Error while trying to retrieve bookmark: " + line);
			    					// The cloud_error_201 prefix drops the stored access token.
			    					if (line.startsWith(context.getResources().getString(R.string.cloud_error_201)))
			    						CloudStaticFunctions.clearAccessToken(context, target.getPrefs());
			    				}
						    	
							} catch (IOException e){
								CloudLogcat.log("CloudBookmarkR_T_", "IOException: " + e.toString());
					    	}
						}
					} else
						CloudLogcat.log("CloudBookmarkR_T_", "Bad response length: " + length);
		    	}
	    	}
		}
    	return null;
	}

	@Override
	protected void onCancelled(Void result) {
		CloudLogcat.log("CloudBookmarkR_T_", "Cancelled bookmark retrieval from the cloud");
		// Runs on cancellation in place of onPostExecute. A task cancelled before it ran has no
		// target.
		if (target != null)
			target.onBookmarkFailed();
	}

	@Override
	protected void onPostExecute(Void result) {
		CloudLogcat.log("CloudBookmarkR_T_", "Finished bookmark retrieval from the cloud");
		target.onBookmarkSucceeded();
	}
}
