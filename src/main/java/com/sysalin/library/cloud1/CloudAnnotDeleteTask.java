/*
 * Deletes one bookmark of a book on the cloud server in the background by posting a "deletemark"
 * action to books.php with the stored email and access token, then reading a one-line plain-text
 * reply. The caller packs the context, preferences, book id and mark id into a DeleteMarkParams.
 * doInBackground hands it to deleteBookmark, which only logs the outcome, and onPostExecute or
 * onCancelled log that the task ended. When no one is logged in the task does nothing, and an
 * error reply starting with the error-201 text leads to clearAccessToken being called.
 */
package com.sysalin.library.cloud1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.sysalin.epub.epubreader.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CloudAnnotDeleteTask extends AsyncTask<CloudAnnotDeleteTask.DeleteMarkParams, Void, Void> {
	
    /**
     * Bundles everything the background thread needs, since AsyncTask takes its input as one
     * varargs type.
     */
    public static class DeleteMarkParams {
        private Context context;
        private SharedPreferences preferences;
        private String bookId;
        private String markId;
        
        public DeleteMarkParams (Context context, SharedPreferences preferences, String bookId, String markId) {
        	this.context = context;
        	this.preferences = preferences;
        	this.bookId = bookId;
        	this.markId = markId;
        }
        
        public Context getContext () { return context; }
        public SharedPreferences getPreferences () { return preferences; }
        public String getBookId () { return bookId; }
        public String getMarkId () { return markId; }
    }
    
    @Override
    protected Void doInBackground(DeleteMarkParams... params) {
    	return deleteBookmark(params);
    }
        
    @Override
    protected void onPostExecute(Void result) {
    	logFinished(result);
    }
        
    @Override
    protected void onCancelled(Void result) {
    	logCancelled(result);
    }

    /**
     * Always returns null; the outcome is only written to the log, so callers cannot learn from
     * the task whether the server accepted the deletion.
     */
    protected Void deleteBookmark(DeleteMarkParams... params) {
    	CloudLogcat.log("CloudAnnotDeleteTask", "Entered CloudAnnotDeleteTask.doInBackground");
    	// Only params[0] is read; any further DeleteMarkParams passed to execute are ignored.
    	if (params != null) {
    		
			// Getting the context of the calling activity:
			Context context = params[0].getContext();
			
			SharedPreferences preferences = params[0].getPreferences();
			
			// The user needs to be logged-in to the cloud
			if (! CloudStaticFunctions.isLoggedIn(preferences) ) {
				// quit quietly
				return null;
			}

    		// Post parameters
    		List<NameValuePair> httpParams = new ArrayList<NameValuePair>(5);
    		// Five fields are sent: action, email, token, bookid and markid. Email and token come
    		// from the preferences that isLoggedIn has just checked.
    		httpParams.add(new BasicNameValuePair("action", "deletemark"));
    		httpParams.add(new BasicNameValuePair("email", preferences.getString("cloud_email", null)));
    		httpParams.add(new BasicNameValuePair("token", preferences.getString("cloud_access_token", null)));
    		httpParams.add(new BasicNameValuePair("bookid", params[0].getBookId()));
    		httpParams.add(new BasicNameValuePair("markid", params[0].getMarkId()));
    		
			// Post data
			HttpResponse response = CloudStaticFunctions.performCloudTransaction(
					"books.php", httpParams, context, preferences, this);
			
			if (response != null) {
				HttpEntity entity = response.getEntity();
				// The length must lie between 0 and the cloud_max_token_length resource; -1, which
				// HttpEntity reports when the length is unknown, is rejected like an oversized
				// reply.
				long length = entity.getContentLength();
				if (length > context.getResources().getInteger(R.integer.cloud_max_token_length) ||
					length < 0L) {
					CloudLogcat.log("CloudAnnotDeleteTask", "Bad response length: "+length);
				} else {
					Header contentType = entity.getContentType();
					if (contentType == null) {
						CloudLogcat.log("CloudAnnotDeleteTask", "null content type header");
					} else {
						String contentTypeName = contentType.getName();
						String contentTypeValue = contentType.getValue();
		    			// Both strings are compared exactly, so a value such as "text/plain;
		    			// charset=UTF-8" falls into the bad-content-type branch.
		    			if ( contentTypeName.equals("Content-Type") &&
		    					contentTypeValue.equals("text/plain") ) {
		    				InputStream inputStream = null;
		    				try {
		    					inputStream = entity.getContent();
		    					// The reader's buffer is sized to the same maximum as the accepted
		    					// length, and only the first line of the reply is read.
		    					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream),
		    							context.getResources().getInteger(R.integer.cloud_max_token_length));
		    					String resultline = reader.readLine();
		    					if (resultline == null) {
		    						CloudLogcat.log("CloudAnnotDeleteTask", "nonexistent response");
		    					} else if (! resultline.equals("Success")) {
									CloudLogcat.log("CloudAnnotDeleteTask", "Error while trying to submit bookmark: "+resultline);
									// On error 201 the stored access token is cleared
									if (resultline.startsWith(context.getResources().getString(R.string.cloud_error_201))) {
										CloudStaticFunctions.clearAccessToken(context, preferences);
									}
		    					} else {
		    						CloudLogcat.log("CloudAnnotDeleteTask", "Successfully deleted the book's bookmark on the server: "+params[0].getMarkId());
		    					}
		    				} catch (IOException ex) {
		    					CloudLogcat.log("CloudAnnotDeleteTask", "IOException: "+ex.toString());
		    				}
		    			} else {
		    				CloudLogcat.log("CloudAnnotDeleteTask", "bad content type: name="+contentTypeName+", value="+contentTypeValue);
		    			}
					}
				}
		    }
    	}
		return null;
    }

    protected void logFinished(Void result) {
    	CloudLogcat.log("CloudAnnotDeleteTask", "Finished bookmark deletion on the cloud");
    }

    protected void logCancelled(Void result) {
    	CloudLogcat.log("CloudAnnotDeleteTask", "Cancelled bookmark deletion on the cloud");
    }

}
