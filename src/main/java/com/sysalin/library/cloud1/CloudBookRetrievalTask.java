package com.sysalin.library.cloud1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.sysalin.epub.epubreader.CryptConvertTask;
import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.EpubSQLException;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.bookshelf.EpubBookListActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Class defining an asynchronous task used to retrieve the list
 * of books available for the user in the Cloud. This task takes an
 * object of type {@link DownloadParams} that defines branches in
 * the task's behaviour.
 */
public class CloudBookRetrievalTask extends AsyncTask<Void, Void, Void> implements CloudBookDownloader.DownloadListener {
	/**
	 * One entry of the cloud's book list, holding the fields decoded from the JSON response.
	 * buyUrl is null when the cloud sends JSON null. location is read later as a decimal
	 * percentage.
	 */
	public static class CloudBook {
		private String bookId;
		private String modTime;
		private String buyUrl;
		private String location;
		private int delTime;
		
		public CloudBook(String bookId, String modTime, String buyUrl, String location, int delTime) {
			this.bookId = bookId;
			this.modTime = modTime;
			this.buyUrl = buyUrl;
			this.location = location;
			this.delTime = delTime;
		}

		public String getBookId() {
			return bookId;
		}

		public String getModTime() {
			return modTime;
		}

		public String getBuyUrl() {
			return buyUrl;
		}

		public String getLocation() {
			return location;
		}

		public int getDelTime() {
			return delTime;
		}
	}
	
	/**
	 * Only one retrieval may run at a time. start() takes this lock, and only
	 * onDownloadFailed/onDownloadSucceeded release it. It is not reentrant, so a second start() on
	 * the same thread is refused too, and it may be released on any thread.
	 */
	private static final Semaphore DOWNLOAD_LOCK = new Semaphore(1);
	
	/**
	 * Credentials and callbacks for one retrieval run. The tag is handed back unchanged to the
	 * completion callbacks.
	 */
	public static class DownloadParams {
		private Context context;
		private SharedPreferences prefs;
		private String email;
		private String token;
		private String tag;
		
		public DownloadParams(Context context, SharedPreferences prefs, String email, String token, String tag) {
			this.context = context;
			this.prefs = prefs;
			this.email = email;
			this.token = token;
			this.tag = tag;
		}
		
		public DownloadParams(Context context, SharedPreferences prefs, String tag) {
			this.context = context;
			this.prefs = prefs;
			this.email = null;
			this.token = null;
			this.tag = tag;
		}

		public Context getContext() {
			return context;
		}

		public SharedPreferences getPrefs() {
			return prefs;
		}
		
		/**
		 * An explicitly supplied email wins. Otherwise the value stored in preferences is used,
		 * which may be null.
		 */
		public String getEmail() {
			return (email != null) ? email : prefs.getString("cloud_email", null);
		}
		
		public String getToken() {
			return (token != null) ? token : prefs.getString("cloud_access_token", null);
		}
		
		/**
		 * Checks only the explicitly supplied email and token, not the preference fallback. A
		 * caller relying on stored credentials therefore passes through isLoggedIn instead. The
		 * token is masked in the log.
		 */
		public boolean hasCredentials() {
			CloudLogcat.log(TAG, "mCloudEmail=" + email + ", mCloudToken=" + (token != null ? "***" : "null"));
			return (email != null) && (token != null);
		}
		
		/**
		 * Overrides must keep the release (e.g. by calling super), or every later start() is
		 * refused.
		 */
		protected void onDownloadFailed(int errorCode, String errorMessage, String tag) {
			CloudLogcat.log(TAG, "Failed to download books, title:" + (errorCode != 0 ? context.getString(errorCode) : "") + ": " + errorMessage);
			DOWNLOAD_LOCK.release();
		}
		
		protected void onDownloadSucceeded(int downloadedCount, String tag) {
			CloudLogcat.log(TAG, "Successfully downloaded " + downloadedCount + " books");
			DOWNLOAD_LOCK.release();
		}
	}

	private static final String TAG = "CloudBookRetrievalTask";
	/**
	 * Page size for the "limit" field. A page that comes back exactly this full triggers another
	 * request.
	 */
	private static final int ELEMENTS_AT_A_TIME = 17;

	private int errorCode;
	private String errorMessage;
	
	/**
	 * Start a task used to check for modifications in the list of books
	 * available on the cloud and download new or modified books.
	 * 
	 * @param params parameters specifying the credentials and other
	 * 		parameters of the download
	 */
	public static void start(DownloadParams params) {
		// tryAcquire does not wait. A second start() while a run holds the lock only logs and
		// returns.
		if (DOWNLOAD_LOCK.tryAcquire())
			new CloudBookRetrievalTask(params).execute();
		else
			CloudLogcat.log(TAG, "Tried to start an CloudBookRetrievalTask while another book download instance was running.");
	}
	
	private DownloadParams params;
	private int downloadedCount;

	public CloudBookRetrievalTask(DownloadParams params) {
		this.params = params;
	}
	
/**	
 * <p>Method running the body of the Cloud book retrieval task on separate
 * thread. In doInBackground(), a task downloads one by one any new or
 * modified books from the Cloud. A book is downloaded if it is not on the
 * list of local books, or if the Cloud declares a later modification time
 * than the one of the local copy; in the latter case the old local copy
 * is deleted once the newer version has been downloaded.
 * 
 * <p>The book list is requested 17 books at a time. Whenever the Cloud
 * returns a list of this length, there may be more entries still to be
 * fetched, so the client loops back and sends another request with the
 * "offset" field incremented accordingly.
 */
	@Override
	protected Void doInBackground(Void...params) {
		CloudLogcat.log(TAG, "Entered CloudBookRetrievalTask.doInBackground");
		// Explicit credentials or a stored login are enough to proceed. getEmail/getToken fall
		// back to preferences in the second case.
		if (this.params.hasCredentials() || CloudStaticFunctions.isLoggedIn(this.params.getPrefs())) {
			int elementOffset = 0;
			downloadedCount = 0;
			while (true) {
				CloudLogcat.log(TAG, "Will request " + ELEMENTS_AT_A_TIME + " EPUB IDs starting from offset " + elementOffset + "; so far downloaded " + downloadedCount + " new/updated EPUBs");
		    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		    	nameValuePairs.add(new BasicNameValuePair("action", "idlistjson"));
		    	nameValuePairs.add(new BasicNameValuePair("email", this.params.getEmail()));
		    	nameValuePairs.add(new BasicNameValuePair("token", this.params.getToken()));
		    	nameValuePairs.add(new BasicNameValuePair("offset", String.valueOf(elementOffset)));
		    	nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(ELEMENTS_AT_A_TIME)));
		    	// This task is passed as the listener, so transaction errors land in
		    	// reportError/reportErrorResId.
		    	HttpResponse response = CloudStaticFunctions.performCloudTransaction("books.php", nameValuePairs, this.params.getContext(), this.params.getPrefs(), this);
		    	if (response == null) {
					CloudLogcat.log(TAG, "NO RESPONSE FROM CLOUD SERVER");
		    		return null;
		    	} else {
			    	HttpEntity entity = response.getEntity();
			    	long length = entity.getContentLength();
					// A negative length means the server did not declare one. Such responses are
					// refused rather than read without a known bound.
					if (length < 0)	{
						CloudLogcat.log(TAG, "Bad response length: " + length);
						return null;
					}
					Header contentTypeHeader = entity.getContentType();
					if (contentTypeHeader == null) {
						CloudLogcat.log(TAG, "null content type header");
						return null;
					}
					String contentTypeHeaderName = contentTypeHeader.getName();
					String contentTypeHeaderValue = contentTypeHeader.getValue();
					// A wrong content type is only logged. Parsing still goes ahead.
					if (!contentTypeHeaderName.equals("Content-Type") || !contentTypeHeaderValue.equals("text/plain"))
						CloudLogcat.log(TAG, "bad content type: name=" + contentTypeHeaderName + ", value=" + contentTypeHeaderValue);
			    	try {
			    		// The reader buffer is sized to cloud_max_token_length. The whole JSON
			    		// page is expected on the first line.
			    		BufferedReader bf = new BufferedReader(new InputStreamReader(entity.getContent()), this.params.getContext().getResources().getInteger(R.integer.cloud_max_token_length));
			    		String line = bf.readLine();
			    		// check if there was nonzero amount of data read
			    		if (line == null) {
							CloudLogcat.log(TAG, "nonexistent response text");
			    			return null;
			    		}
	    				// Lines within two characters of the buffer size are refused, so an
	    				// over-long page is rejected instead of being parsed.
	    				if (line.length() < this.params.getContext().getResources().getInteger(R.integer.cloud_max_token_length) - 2) {
	    					if (line.startsWith("Error: ")) {
								CloudLogcat.log(TAG, "Error while trying to fetch books list: " + line);
		    					// The cloud_error_201 prefix drops the stored access token, so
		    					// later runs need a new login.
		    					if (line.startsWith(this.params.getContext().getResources().getString(R.string.cloud_error_201)))
		    						CloudStaticFunctions.clearAccessToken(this.params.getContext(), this.params.getPrefs());
			    				return null;
	    					} else {
	    						// exit immediately if cancel was signalled
	    						if (isCancelled())
	    							return null;
	    						// decode JSON object with information about book IDs and download status
	    						int elementsInBook;
	    						boolean requestOneMore;
	    						List<CloudBook> list;
	    						try {
		    						JSONObject root = new JSONObject(line);
		    						JSONArray booksList = root.getJSONArray("books");
		    						elementsInBook = booksList.length();
		    						// A short page ends the loop. Example: 40 books arrive as 17,
		    						// 17 and 6 at offsets 0, 17 and 34. With exactly 34 books, a
		    						// third request returns 0 and stops.
		    						requestOneMore = (elementsInBook == ELEMENTS_AT_A_TIME);
		    						elementOffset += elementsInBook;	    				
		    						list = new ArrayList<CloudBook>(elementsInBook);
			    					for (int i = 0; i < elementsInBook; i++) {
			    						JSONObject bookObject = booksList.getJSONObject(i);
			    						// buyurl may be JSON null. bookid, modtime, location and
			    						// deltime must be present, or the JSONException below ends
			    						// the run.
			    						String buyUrl = bookObject.isNull("buyurl") ? null : bookObject.getString("buyurl");
			    						String bookId = bookObject.getString("bookid");
			    						String modTime = bookObject.getString("modtime");
			    						String location = bookObject.getString("location");
			    						int deltime = bookObject.getInt("deltime");
										CloudBook cb = new CloudBook(bookId, modTime, buyUrl, location, deltime);
			    						list.add(cb);
			    						CloudLogcat.log(TAG, "Decoded, from the JSON object, information for book " + cb.getBookId());
			    					}
			    				} catch (JSONException e) {
									CloudLogcat.log(TAG, "JSONException when decoding line >" + line + "<");
									return null;
			    				}
			    				// check in the local database what books are available
			    				// and whether the books provided by the cloud should be downloaded
			    				// (books not already available for this user or those
			    				// modified after the last time when they were downloaded)
			    				List<CloudBook> bookIdsToDownload = new ArrayList<CloudBook>(elementsInBook);
			    				Map<String, Integer> booksToDelete = new HashMap<String, Integer>(elementsInBook);
			    				EpubDatabase db = EpubDatabase.getInstance(this.params.getContext());
			    				EpubRecord er;
			    				for (CloudBook cb: list) {
			    					CloudLogcat.log(TAG, "checking book " + cb.getBookId());
									er = null;
									// A database error leaves er null, so the book is handled as
									// new and downloaded.
									try {
			    						er = db.loadEpub(	new EpubRecord(this.params.getContext()),
			    											"WHERE DC_IDENTIFIER = ? LIMIT 1",
			    											new String[]{cb.getBookId()});
									} catch (EpubSQLException e) {
										CloudLogcat.log(TAG, "EpubSQLException: " + e.toString());
									}
			    					if (er == null) {
				    					bookIdsToDownload.add(cb);
					    				CloudLogcat.log(TAG, "Book " + cb.getBookId() + " is new - will download it");
			    					} else {
			    						String percent = cb.getLocation();
			    						int deltime = cb.getDelTime();
                                        String id = cb.getBookId();

                                        // update percent
                                        if (percent != null && !percent.isEmpty()) {
                                            // Rounds to the nearest whole percent, e.g. "42.5"
                                            // becomes 43 and "42.4" becomes 42. A location that is
                                            // no number (JSON null reads as "null") counts as 0.
                                            int epubPercent;
                                            try {
                                                epubPercent = Math.round(Float.valueOf(percent));
                                            } catch (NumberFormatException e) {
                                                epubPercent = 0;
                                            }
                                            db.setEpubPercent(epubPercent, id);
                                            er.setPercent(String.valueOf(epubPercent));  // saved with er below
                                        }
                                        else {
                                            // if Cloud got null, it will be replace the 0
                                            db.setEpubPercent(0, id);
                                            CloudLogcat.log(TAG, "Book " + id + "get percent==null from cloud , but it's replace to 0");
                                        }

                                        //update deltime
                                        if (deltime >= 0) {
                                            db.setEpubDeleteTime(deltime, id);
                                        }
                                        else {
                                            // if DelTime < 0, it will be changed to 0
                                            db.setEpubDeleteTime(0, id);
                                            CloudLogcat.log(TAG, "Book " + id + "get >= 0 from cloud , but it's updated to 0");
                                        }

			    						// Cancellation is checked after the percent and
			    						// delete-time writes, so those two updates are already
			    						// stored for this book.
			    						if (isCancelled())
			    							return null;
			    						// Update the purchase URL only to a non-empty value;
			    						// an EPUB that had no purchase URL before gets secured.
			    						if ((er.getPurchaseUrl() == null) ? (cb.getBuyUrl() != null) : (!er.getPurchaseUrl().equals(cb.getBuyUrl()))) {
			    							
			    							// A null or empty URL from the cloud never overwrites
			    							// a stored one.
			    							if (cb.getBuyUrl() == null || cb.getBuyUrl().length() == 0)
			    								CloudLogcat.log(TAG, "Suppressing update of purchase URL for EPUB as it could have forced transition from secured to unsecured");
			    							else {
					    						CloudLogcat.log(TAG, "Updating purchase URL for EPUB " + cb.getBookId() + " to become " + cb.getBuyUrl());
					    						// Must be computed before setPurchaseUrl overwrites
					    						// the old value. Going from no URL to a URL routes
					    						// through secureEpub instead of a plain database
					    						// update.
					    						boolean secureIt = ((er.getPurchaseUrl() == null) || (er.getPurchaseUrl().length() == 0));
					    						er.setPurchaseUrl(cb.getBuyUrl());
					    						if (secureIt) {
					    							CloudLogcat.log(TAG, "need to secure EPUB " + cb.getBookId());
				    								CryptConvertTask.secureEpub(this.params.getContext(), er, db);
					    						} else
									    			try {
														db.updateEpub(er, false);
													} catch (EpubSQLException e) {
														CloudLogcat.log(TAG, "Failed to update in the DB the purchase URL field");
														e.printStackTrace();
													}
			    							}
			    						}
			    						// A positive result means the cloud copy is newer. -256
			    						// marks an unparsable cloud date; such books are neither
			    						// downloaded nor deleted.
			    						int bookTimeComparison = CloudStaticFunctions.compareCloudDate(cb.getModTime(), er.getModified());
			    						if (bookTimeComparison > 0) {
			    							// cloud returned later date than what we have in file, so will download it
			    							booksToDelete.put(cb.getBookId(), er.getBookId());
			    							bookIdsToDownload.add(cb);
			    							CloudLogcat.log(TAG, "Book " + cb.getBookId() + " was modified from " + er.getModified() + " to " + cb.getModTime() + " - will download it");
			    						} else if (bookTimeComparison == -256) {
			    							// -256 signals an unparsable Cloud-declared date
			    							CloudLogcat.log(TAG, "Book " + cb.getBookId() + " has bad Cloud-declared update time " + cb.getModTime() + " - will be rejected");
			    						}
			    						// Cancellation is not checked here for books just queued,
			    						// so the page's queue is processed before the next check.
			    						if (bookTimeComparison <= 0 && isCancelled())
			    							return null;
			    					}
			    				}
			    				// Counts books queued for download, including any later cancelled
			    				// or stopped by a status-0 break.
			    				this.downloadedCount += bookIdsToDownload.size();
			    				CloudLogcat.log(TAG, "There are " + bookIdsToDownload.size() + " new and updated books to be downloaded this time and " + booksToDelete.size() + " books to be deleted");
                                // The progress bar is a UI-thread view reached through a static
                                // activity reference. Updates are skipped when no activity
                                // instance exists.
                                if (EpubBookListActivity.currentInstance != null) {

                                    EpubBookListActivity.currentInstance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            EpubBookListActivity.bookshelfProgressBar.setVisibility(View.VISIBLE);
                                            EpubBookListActivity.setProgressBarShowing(true);
                                            CloudLogcat.log(TAG, "ProgressBar visibility: VISIBLE ");
                                        }
                                    });
                                }
                                else CloudLogcat.log(TAG, "Failed to show Progressbar , activity instance == null");

			    				for (CloudBook cb: bookIdsToDownload) {
			    					// This task is the listener for progress and per-book errors.
			    					int status = CloudBookDownloader.downloadBook(this, this.params.getContext(), this.params.getPrefs(), this.params.getEmail(), this.params.getToken(), db, cb, this);
			    					// 0 stops further downloads, 1 means the download of this book was cancelled
			    					if (status == 0)
			    						break;
			    					// On cancellation the pending delete is dropped, so the older
			    					// local copy stays.
			    					if (status == 1) {
				    					boolean hasNewerVersion = booksToDelete.remove(cb.getBookId()) != null;
			    						CloudLogcat.log(TAG, "cancelled download of epub " + cb.getBookId() + (hasNewerVersion ? ", which had older version" : ", no older version"));
			    					} else if (booksToDelete.containsKey(cb.getBookId())) {
		    							CloudLogcat.log(TAG, "will delete previous version of epub " + cb.getBookId() + " after successful download of newer version");
		    							// Removing the entry here keeps the leftover check below
		    							// limited to deletes that never happened.
		    							int bookIdInt = booksToDelete.remove(cb.getBookId());
		    							try {
											EpubDatabase.getInstance(this.params.getContext()).deleteEpub(new String[]{String.valueOf(bookIdInt)}, false);
										} catch (EpubSQLException e) {
											CloudLogcat.log(TAG, "Some database error while deleting the previous version of the EPUB (dc:identifier=" + cb.getBookId() + ", id=" + bookIdInt + "). Cancelling further retrieval of EPUBs.");
											e.printStackTrace();
											break;
										}
			    					}
			    				}
			    				// Entries left here are only logged. Their older local copies stay
			    				// in the database.
			    				if (!booksToDelete.isEmpty()) {
			    					CloudLogcat.log(TAG, "list of EPUBs to delete was not cleared - it still has " + booksToDelete.size() + " items as follows:");
			    					for (Map.Entry<String, Integer> entry : booksToDelete.entrySet())
			    						CloudLogcat.log(TAG, "    dc:identifier=" + entry.getKey() + ", _id=" + entry.getValue());
			    				}
                                if (EpubBookListActivity.currentInstance != null) {

                                    EpubBookListActivity.currentInstance.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            EpubBookListActivity.bookshelfProgressBar.setVisibility(View.INVISIBLE);
                                            EpubBookListActivity.setProgressBarShowing(false);
									  	    CloudLogcat.log(TAG, "ProgressBar visibility: INVISIBLE ");
                                        }
                                    });
                                }
                                else CloudLogcat.log(TAG, "Failed to hide Progressbar , activity instance == null");
			    				// Only a full page leads to another iteration, with elementOffset
			    				// already advanced by this page's size.
			    				if (!requestOneMore)
			    					return null;
	    					}
	    				} else {
	    					CloudLogcat.log(TAG, "Response length overflows the buffer - JSON decoding would take too long");
	    					return null;
	    				}
			    	} catch (IOException e){
						CloudLogcat.log(TAG, "IOException: " + e.toString());
			    		return null;
	    			}
		    	}
			}
		} else
			CloudLogcat.log(TAG, "Leaving CloudBookRetrievalTask.doInBackground - not registered and not entitled to get default E-books");
		return null;
	}

	@Override
	public void reportProgress(int bookId) {
		/*
		 * TODO: implement reporting downloading progress back to the parent activity
		 */
	}

	@Override
	public void reportError(String errorMessage) {
		// Kept so onCancelled can pass the last reported message to onDownloadFailed.
		this.errorMessage = errorMessage;
	}

	@Override
	public void reportErrorResId(int resId) {
		// Kept so onCancelled can pass the last reported resource id to onDownloadFailed.
		errorCode = resId;	
	}

	@Override
	public void reportBookError(String bookId, String message) {
		CloudMsgSendTask.send(params.getContext(), params.getPrefs(), bookId, 1, "C/" + message);
	}

	@Override
	protected void onCancelled(Void result) {
		CloudLogcat.log(TAG, "Cancelled book downloading from the cloud");
		// Releases DOWNLOAD_LOCK through onDownloadFailed.
		params.onDownloadFailed(errorCode, errorMessage, params.tag);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		CloudLogcat.log(TAG, "Finished book downloading from the cloud");
		// Every non-cancelled exit reaches this point, including early returns on network, length
		// or JSON errors. The count is the number of books queued, and the lock is released.
		params.onDownloadSucceeded(downloadedCount, params.tag);
	}
	
}
