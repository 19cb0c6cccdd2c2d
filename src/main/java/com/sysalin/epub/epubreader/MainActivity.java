/*
 * Splash and launcher activity that sends the app to a book, the book list or a browser, depending
 * on how it was started. onCreate migrates stored data by a saved version code, decodes
 * notification extras into a book identifier or an immediate finish, and leaves the real work to
 * onStart. startLoading runs CryptConvertTask, then either BookLoadTask (a book URI or identifier
 * was given) or a delayed jump to EpubBookListActivity. BookLoadTask imports or downloads the book
 * on a background thread and opens ReadActivity with the resulting id. The fields
 * downloadInProgress, progressDialog and backPressed are shared by the splash timer, the tasks and
 * the lifecycle callbacks.
 */
package com.sysalin.epub.epubreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.webkit.URLUtil;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.library.cloud1.CloudBookDownloader;
import com.sysalin.library.cloud1.CloudBookRetrievalTask;
import com.sysalin.library.cloud1.CloudMsgSendTask;
import com.sysalin.library.cloud1.CloudStaticFunctions;
import com.sysalin.library.notify.NetworkChecks;
import com.sysalin.library.notify.NotifyLibrary;
import com.sysalin.library.read.ReadActivity;

public class MainActivity extends Activity {
	private final static String TAG = "MainActivity";

	/**
	 * Taken from the application in onCreate; onStart and onStop send screen and Start/Stop events
	 * through it.
	 */
	Tracker analyticsTracker;
	
	/**
	 * Runnable posted on the handler after splashDuration; finishLoad and reportFailure join it
	 * before leaving.
	 */
	Thread splashThread = null;

	/**
	 * Milliseconds both delays in startLoading wait; set once at the end of onCreate.
	 */
	private int splashDuration;

	/**
	 * Non-null only while a dialog is showing; dismissProgress resets it, so the null checks
	 * before each show keep at most one dialog from these paths.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Starts true so that a splash timer expiring before the book is ready shows the download
	 * dialog; finishLoad and reportFailure clear it.
	 */
	private boolean downloadInProgress = true;

	/**
	 * Book identifier from a type 1 notification or the dc_identifier extra; when set,
	 * BookLoadTask looks it up or downloads it instead of reading dataUri.
	 */
	private String dcIdentifier;

	private Uri dataUri;

	/**
	 * Set at the end of onCreate and cleared after the first onStart, so a later restart of the
	 * activity does not load again.
	 */
	private boolean startPending = false;

	/**
	 * Read by the delayed book-list launch and by finishLoad; when set, a successful load opens no
	 * further screen.
	 */
	private boolean backPressed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final EpubReaderApplication application = (EpubReaderApplication)getApplication();
		analyticsTracker = application.getTracker();
		
		final SharedPreferences preferences = application.getDefaultPreferences();
		
		final Intent intent = getIntent();
		
		final String action = intent.getAction();
		final String type = intent.getType();
		dataUri = intent.getData();
		int splashDuration = getResources().getInteger(R.integer.splash_screen_duration_mSec);
		dcIdentifier = null;
		
		Log.d(TAG, "action=" + action + ", type=" + type + ", URI=" + dataUri);

		// -1 is the default when no code is stored, which is treated as a fresh install. Example:
		// stored 1 clears the WebView cache and invalidates all epubs; stored 2 only invalidates;
		// stored 3 skips the whole block.
		int versionCode = preferences.getInt("versionCode", -1);
		if (versionCode < 3) {
			if (versionCode == -1) {
				// app install
				RemarketingFacade.logInstall(application);
			}
			// upgrading from older version, if necessary
			if (versionCode < 2) {
				StaticUIFunctions.clearWebViewCache(getBaseContext());
			}
			if (versionCode < 3) {
				EpubDatabase.invalidateAllEpubs(getApplicationContext());
				Log.d(TAG, "applied VERSION_CODE_3_TOC_EMPHASIS");
			}
			// update version code, if necessary
			preferences.edit().putInt("versionCode", 3).commit();
		}

		// every time the app is launched, we report the fact
		RemarketingFacade.logActivation(application);

		// in special case of receiving a GCM notification
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Log.d(TAG, "!!! DEBUG: Checking the Extras");
			for (String key : extras.keySet()) {
			    Log.d(TAG, "Bundle has key " + key +
			    		", value=" + String.valueOf(extras.get(key)));
			}
			Log.d(TAG, "!!! DEBUG: end of Extras check");

			// Only these two actions are decoded as notifications; other callers pass
			// splashDuration and dc_identifier extras instead.
			if ("com.sysalin.epub.NOTIFY".equals(action) || 
					"com.sysalin.epub.DO".equals(action)){
				splashDuration = 500; 	// if the activity is called by GCM notification,
										// the splash screen must be very short
				
			    String argString = extras.getString("type", "0");
			    String paramString = extras.getString("param", null);
				switch (argString) {
					case "1":
						// A type 1 book is only opened when logged in to the cloud and on Wi-Fi,
						// because BookLoadTask downloads it over Wi-Fi; otherwise the activity
						// closes at once.
						if (CloudStaticFunctions.isLoggedIn(preferences) &&
								NetworkChecks.isWifiConnected(this)) {
							dcIdentifier = extras.getString("param", null);
							Log.d(TAG, "GCM Notif. type 1 - Starting MainActivity, book URI=" + paramString);
						} else {
							Log.d(TAG, "GCM Notif. type 1 - MainActivity was not started - not logged to the Cloud or no WiFi connection; book URI=" + paramString);
				            finish();
				            return;
						}
						break;
					case "2":
					    // Both checks must pass before a browser is started; either way the
					    // activity finishes, so a type 2 notification never reaches the splash
					    // screen.
					    if (URLUtil.isValidUrl(paramString) && Patterns.WEB_URL.matcher(paramString).matches()) {
					        Uri urlToLaunch = Uri.parse(paramString);
					        Intent webIntent = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					        webIntent.setData(urlToLaunch);
					        startActivity(webIntent);
							Log.d(TAG, "GCM Notif. type 2 - Starting browser, URI=" + urlToLaunch.toString());
							finish();
							return;
					    } else {
							Log.d(TAG, "GCM Notif. type 2 - invalid URI=" + paramString);
							finish();
							return;
					    }
					case "3":
						dcIdentifier = null;
						Log.d(TAG, "type 3 - Starting MainActivity, no parameters");
						break;
					case "0":
					default:
						// Internal commands are matched by exact text; only the two animation
						// debug strings change the stored debug_animation flag.
						if (paramString != null && paramString.startsWith("Internal command:")) {
							Log.d(TAG, "GCM Notif. type 0/internalcommand - debug mode notification, command=" + paramString);

							// currently supported special commands are sent in the "param" field
							if (paramString.equals("Internal command: animation debug on")) {
								SharedPreferences.Editor e = preferences.edit();
								e.putBoolean("debug_animation", true);
								e.commit();
							} else if (paramString.equals("Internal command: animation debug off")) {
								SharedPreferences.Editor e = preferences.edit();
								e.putBoolean("debug_animation", false);
								e.commit();
							} else {
								Log.d(TAG, "unrecognized type 0 internal command, doing nothing");
							}
						} else {
							Log.d(TAG, "GCM Notif. type 0 - do nothing");
						}
						finish();
						return;
				}
			} else {
				splashDuration = extras.getInt("splashDuration", splashDuration);
				dcIdentifier = extras.getString("dc_identifier", null);
			}
		}
		// The local copy is stored only now, after a notification may have shortened it to 500 ms.
		// Both splash delays in startLoading read this field.
		this.splashDuration = splashDuration;
			
		setContentView(R.layout.activity_main);
		
		// startLoading needs the layout and the decoded fields, so it is deferred to onStart.
		startPending = true;		
	}
	
	/**
	 * Called once from onStart on the UI thread; the Handler made here is bound to that thread, so
	 * both delayed runnables run there.
	 */
	void startLoading() {
		final Handler handler = new Handler();
		
        final EpubReaderApplication application = (EpubReaderApplication)getApplication();

        final SharedPreferences preferences = application.getDefaultPreferences();
        
		// always clear last opened DC_IDENTIFIER
		SharedPreferences.Editor e = preferences.edit();
		// Writes null for the last opened book identifier on every start.
		e.putString("readactivity.last_DC_IDENTIFIER", null);
		e.commit();
		
        // Called before either task starts; its return value is not kept here.
        EpubDatabase.getInstance(getApplicationContext());

    	// Either value selects the book path; with neither, the app goes to the book list.
    	if (dataUri != null || dcIdentifier != null) {
    		// book loading intent received - display splash screen, then
    		// run the book loading task
    		
    		splashThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "Splash screen thread is ready to finish");
					// Shows the download dialog only if the book is still loading when the splash
					// time ends; finishLoad or reportFailure clearing downloadInProgress first
					// stops it.
					if (downloadInProgress && progressDialog == null) {
						// if by the time splash screen has finished, the book
						// is still loading, pop up a progress dialog
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Tested again on the UI thread because the load may have
								// finished, or a dialog appeared, between the first test and this
								// run.
								if (downloadInProgress && progressDialog == null) {
					    			// check again within main thread in case conditions have changed
									progressDialog = ProgressDialog.show(
											MainActivity.this, 
											getString(R.string.epub_status_download_in_progress),
											getString(R.string._please_wait_),
											true);							
								}
							}
						});
					}
					
				}
    		});
    		
    		// The runnable is only posted to the handler; its run method does the work after
    		// splashDuration milliseconds.
    		handler.postDelayed(splashThread, splashDuration);

    		StaticUIFunctions.clearWebViewCache(getBaseContext());
                	
        	final BookRequest request = new BookRequest(dataUri, dcIdentifier);
        	
        	// The book load is not started directly; it is handed to CryptConvertTask as the
        	// NextTask whose launch starts BookLoadTask.
        	new CryptConvertTask().execute(new CryptConvertTask.TaskConfig[]{new CryptConvertTask.TaskConfig(new CryptConvertTask.NextTask() {
				@Override
				public void launch() {

					// Select which book to open
					BookLoadTask bookLoadTask = new BookLoadTask();
					bookLoadTask.execute(request);
					
					// only re-create webview if it has indeed been cleared
					if (application.getWebView() == null) {
						// Recreates the shared WebView only when the application has none, so an
						// existing one is kept.
						application.setWebView(ReadActivity.createWebView(application));
					}
				}	
        	}, getApplicationContext(), EpubDatabase.getInstance(getApplicationContext()))});
    		
    	} else {
    		// main application startup intent received
  	    	CloudStaticFunctions.setFlag(preferences, "cloud_registration_nagging");
  	    	
			// show a no-cancel modal progress dialog while converting
			final CryptConvertTask.TaskConfig taskConfig = new CryptConvertTask.TaskConfig(null, getApplicationContext(), EpubDatabase.getInstance(getApplicationContext())) {
	    		@Override
				public void prepare() {
    				if (progressDialog == null) {
	    				runOnUiThread(new Runnable() {
	    					@Override
	    					public void run() {
			        			if (progressDialog == null) {
									progressDialog = ProgressDialog.show(
											MainActivity.this, 
						    				getString(R.string.epub_status_updating_epubs),
						    				getString(R.string._please_wait_),
						    				true);
			        			}
	    					}
	    				});
    				}
    			}
	        	@Override
	        	public void finish() {
	        		runOnUiThread(new Runnable() {
	        			@Override
	        			public void run() {
							dismissProgress();
	        			}
	        		});
	        	}
	    	};
	    	// Set after construction because the constructor above was given null for the next
	    	// task.
	    	taskConfig.nextTask = new CryptConvertTask.NextTask() {
				@Override
				public void launch() {
					// wait until the splash screen display time is over

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Closes the splash before opening the list; if Back was pressed
							// during the wait, no list is opened.
							MainActivity.this.finish();
		                	if (!backPressed) {
		            	        Intent i = new Intent(MainActivity.this, EpubBookListActivity.class);
		            	        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            	        startActivity(i);
		                	}
						}
					}, splashDuration);
					
					// only re-create webview if it has indeed been cleared
					if (application.getWebView() == null) {
						application.setWebView(ReadActivity.createWebView(application));
					}
				}	
    		};
    		new CryptConvertTask().execute(new CryptConvertTask.TaskConfig[]{taskConfig});
    	}

    	// Runs on both paths; only logged-in users, with their stored cloud email, get the
    	// notification registration.
    	if (CloudStaticFunctions.isLoggedIn(preferences)) {
			NotifyLibrary.ensureRegistered(this, preferences, preferences.getString("cloud_email", null));
		}
	}

	@Override
    protected void onStart() {
      super.onStart();
      // The screen name is set before the app view hit so that hit is credited to this activity.
      analyticsTracker.setScreenName("Activity~MainActivity");
      
      analyticsTracker.send(new HitBuilders.AppViewBuilder().build());
        
	  analyticsTracker.send(new HitBuilders.EventBuilder()
	    .setCategory("Activity")
	    .setAction("Start")
	    .setLabel("Activity~MainActivity")
	    .build());

      
      // The flag is cleared after startLoading, so only the first onStart after onCreate loads
      // anything.
      if (startPending) {
    	  startLoading();		
    	  startPending = false;
      }
      
    }
		
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Closes any progress dialog before the activity leaves the foreground so it is not left
		// attached to a screen that is going away.
		dismissProgress();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
	  super.onStop();

	  analyticsTracker.send(new HitBuilders.AppViewBuilder().build());
	  analyticsTracker.send(new HitBuilders.EventBuilder()
	    .setCategory("Activity")
	    .setAction("Stop")
	    .setLabel("Activity~MainActivity")
	    .build());
	}
	
	@Override
	public void onBackPressed() {
	    // Recorded before the default handling so pending launches can see that the user left.
	    backPressed = true;
		super.onBackPressed();
	}
	
	/**
	 * Carries the two possible book sources; downloadBook checks the identifier first and only
	 * uses the URI when the identifier is null.
	 */
	private class BookRequest {
		Uri uri;
		String identifier;
		
		BookRequest(Uri uri, String identifier) {
			this.uri = uri;
			this.identifier = identifier;
		}
		
		public Uri getUri() {
			return uri;
		}
		
		public String getIdentifier() {
			return identifier;
		}
	}
	
	/**
	 * Result is the book id to open or -1. The downloader callbacks below fill errorResId,
	 * errorMessage and resultId; calling cancel(true) inside doInBackground routes the result to
	 * onCancelled instead of onPostExecute.
	 */
	private class BookLoadTask extends AsyncTask<BookRequest, Void, Integer> implements CloudBookDownloader.DownloadListener {
		private int errorResId = 0;
		private String errorMessage = null;
		/**
		 * Stays -1 unless the downloader reports a book id, so a download that never reports one
		 * ends as a failure.
		 */
		int resultId = -1;
		

		@Override
		protected Integer doInBackground(BookRequest... uris) {
			return downloadBook(uris);
		}

		@Override
		protected void onCancelled(Integer result) {
			reportFailure(result);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			finishLoad(result);
		}

		@Override
		public void reportErrorResId(int resId) {
			this.errorResId = resId;
		}

		@Override
		public void reportError(String message) {
			this.errorMessage = message;
		}
		
		@Override
		public void reportProgress(int id) {
    		// Stores the id that downloadBook returns after a cloud download.
    		this.resultId = id;
		}

		@Override
		public void reportBookError(String identifier, String more) {
	        CloudMsgSendTask.send(MainActivity.this, 
	        		((EpubReaderApplication)getApplication()).getDefaultPreferences(), 
	        		identifier, 1,
	        		"M/" + more);
		}

		/**
		 * Cloud path: an existing record with the identifier returns its id; otherwise no Wi-Fi,
		 * or download status 0 or 1, gives -1, and other statuses return resultId. URI path: it
		 * finds or creates a record by EPUB_URI, downloads, unzips, resolves a duplicate
		 * dc:identifier and saves, deleting the record on any failure.
		 */
		protected Integer downloadBook(BookRequest... uris) {
			Uri epubURI = uris[0].getUri();

			EpubReaderApplication app =
					(EpubReaderApplication)getApplication();

    		SharedPreferences preferences = 
    				app.getDefaultPreferences();

			EpubDatabase database = EpubDatabase.getInstance(getApplicationContext());
			EpubRecord epubmgr;
						
			// A failed lookup is only logged and treated as "not found", which leads to a download
			// attempt.
			if (uris[0].getIdentifier() != null) {
				// download from the cloud if we have WiFi connection
				epubmgr = null;
				try {
					epubmgr = database.loadEpub(new EpubRecord(getBaseContext()), "WHERE DC_IDENTIFIER = ? LIMIT 1", new String[]{uris[0].getIdentifier()});
				} catch (EpubSQLException esq) {
					Log.d(TAG, "EpubSQLException: " + esq.toString());
				}
				if (epubmgr != null) {
					// the book already exists - just return the bookId
					Log.d(TAG, "Book " + uris[0].getIdentifier() + " already exists, epubID=" + epubmgr.getBookId());
					return epubmgr.getBookId();
				} else {
					boolean online = NetworkChecks.isWifiConnected(getBaseContext());
					Log.d(TAG, "Book " + uris[0].getIdentifier() + " does not exist, " + 
							(online ? "going to download it via WiFi." : "WiFi is disconnected, not going to download it"));

					if (!online) {
						return -1;
					}

					CloudBookRetrievalTask.CloudBook book = new CloudBookRetrievalTask.CloudBook(uris[0].getIdentifier(), null, null, null, 0);

					int downloadStatus = CloudBookDownloader.downloadBook(this, getBaseContext(), preferences, 
							preferences.getString("cloud_email", null),
							preferences.getString("cloud_access_token", null),
							database, book, this);
					if (downloadStatus == 0) {
						return -1;
					} else if (downloadStatus == 1) {
						return -1;
					}

					return resultId;

				}
			} else if (isCancelled()) {
				return -1;
			}
			
			try {
				epubmgr = database.loadEpub(new EpubRecord(getBaseContext()),
					"WHERE EPUB_URI=?", new String[]{epubURI.toString()});
			} catch (EpubSQLException esq) {
				errorResId = R.string.epub_error_internal_db_error;
				errorMessage = esq.toString();
				epubmgr = null;
			}
			
			// A URI already in the library reuses and overwrites its record instead of adding a
			// second one.
			if (epubmgr == null) {
				// a completely new book - create a new database record
				epubmgr = new EpubRecord(getBaseContext());
				
				long bookId = database.insertEpub(epubmgr);
				Log.d(TAG, "Creating a new epub record, bookId=" + bookId);
			} else {
				Log.d(TAG, "Overwriting an existing book, bookId=" + epubmgr.getBookId());
			}
			
			if (isCancelled()) {
					try {
						database.deleteEpub(new String[]{String.valueOf(epubmgr.getBookId())}, false);
					} catch (EpubSQLException e) {
						errorResId = R.string.epub_error_epub_download_failure;
						errorMessage = e.toString();
					}
				return -1;
			}
			
			try {
				// A null result counts as a download failure: the record is removed, a generic
				// message is stored and cancel(true) sends the result to reportFailure.
				if (epubmgr.downloadBook(getContentResolver(), null, epubURI,
						EpubSearchRemover.getInstance(getBaseContext()))
						== null) {
					try {
						database.deleteEpub(new String[]{String.valueOf(epubmgr.getBookId())}, false);
					} catch (EpubSQLException esq) {
						Log.d(TAG, "EpubSQLException: " + esq.toString());
					}
					errorResId = R.string.epub_error_epub_download_failure;
					errorMessage = "Unspecified reason";
					cancel(true);
					return -1;
				}
			} catch (BadEpubException e) {
				String moreMessages = "";
				try {
					database.deleteEpub(new String[]{String.valueOf(epubmgr.getBookId())}, false);
				} catch (EpubSQLException esq) {
					moreMessages = "\n" + esq.toString();
				}
				errorResId = R.string.epub_error_epub_download_failure;
				// Example message: the resource text for the error, a newline, the details, then a
				// newline and the SQL error if the delete also failed.
				errorMessage = getString(e.getErrorMessage()) +
					"\n" + e.getDetails() + moreMessages;
				cancel(true);
				return -1;
			}

			if (isCancelled()) {
				try {
					database.deleteEpub(new String[]{String.valueOf(epubmgr.getBookId())}, false);
				} catch (EpubSQLException e) {
					errorResId = R.string.epub_error_epub_download_failure;
					errorMessage = e.toString();
				}
				return -1;
			}
			
			try {
				// Unzipping is skipped for a record that is already unzipped.
				if (!epubmgr.isUnzipped()) {
					epubmgr.unzipEpub(EpubSearchRemover.getInstance(getBaseContext()));
				}
			} catch (BadEpubException e) {
				String moreMessages = "";
				try {
					database.deleteEpub(new String[]{String.valueOf(epubmgr.getBookId())}, false);
				} catch (EpubSQLException esq) {
					moreMessages = "\n" + esq.toString();
				}
				errorResId = R.string.epub_error_unzip_failure;
				errorMessage = getString(e.getErrorMessage()) +
					"\n" + e.getDetails() + moreMessages;
				cancel(true);
				return -1;
			}
			
			EpubRecord equivalent;
			try {
				equivalent = database.loadEpub(new EpubRecord(getBaseContext()),
						"WHERE DC_IDENTIFIER = ? LIMIT 1", new String[]{epubmgr.getDcIdentifier()});
			} catch (EpubSQLException esq) {
				errorResId = R.string.epub_error_internal_db_error;
				errorMessage = esq.toString();
				equivalent = null;
			}
				
			// The lookup can find the same record; ids are compared so a book is never deleted as
			// its own duplicate.
			if (equivalent != null) {             // book with the same dc.identifier already exists
				// keep the new record and remove the older one from the library
				if (epubmgr.getUri() == null || epubmgr.getUri().isEmpty()) {
					epubmgr.setUri(equivalent.getUri());
				}
					
				Log.d(TAG, "Downloaded an EPUB with dc:identifier=" + epubmgr.getDcIdentifier() + ", which already exists");	
				if (epubmgr.getBookId() != equivalent.getBookId()) {
					try {
						database.deleteEpub(new String[]{String.valueOf(equivalent.getBookId())}, false);
					} catch (EpubSQLException esq) {
						errorResId = R.string.epub_error_internal_db_error;
						errorMessage = esq.toString();
						// If the older copy cannot be removed, the import is abandoned and -1 is
						// returned by the check below.
						epubmgr = null;
					}
				}
			}
			
			if (epubmgr == null) {
				return -1;
			}
			Log.d(TAG, "epubmgr after unzipping directory: " + epubmgr.describe());
			try {
				// A failed update only records the error; the id is still returned and the book is
				// opened.
				database.updateEpub(epubmgr, true);
			} catch (EpubSQLException esq) {
				errorResId = R.string.epub_error_internal_db_error;
				errorMessage = esq.toString();
			}

			return epubmgr != null ? epubmgr.getBookId() : -1;
		}

		protected void finishLoad(Integer bookId) {
			// Cleared first so an expiring splash timer will not show a dialog after loading has
			// finished.
			downloadInProgress = false;
			
			try {
				splashThread.join();
			} catch (InterruptedException e1) {
				// treat an interruption as if the user has left
				backPressed = true;
			}
			
			dismissProgress();
			MainActivity.this.finish();
			// Failure always opens the book list, even after Back; Back with a successful load
			// opens nothing.
			if (backPressed || bookId < 0) {
				if (bookId < 0) {
					// if download failed, show the book list
			        Intent i = new Intent(MainActivity.this, EpubBookListActivity.class);
			        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(i);
				}
				return;
			}
			
			Intent intent = new Intent(getBaseContext(), ReadActivity.class);
			// ReadActivity receives the book id under the key "epub".
			intent.putExtra("epub", bookId);
			startActivity(intent);		
		}
		
		protected void reportFailure(Integer bookId) {
			downloadInProgress = false;
			
			try {
				splashThread.join();
			} catch (InterruptedException e1) {
				// treat an interruption as if the user has left
				backPressed = true;
			}
			dismissProgress();
			
			// With a message, a text dialog is shown with errorResId and 3000L instead of
			// finishing here; with none, the activity just closes.
			if (errorMessage != null) {
				CloudStaticFunctions.showTextDialog(MainActivity.this, new Handler(), errorResId, errorMessage, 3000L);
			} else {
				MainActivity.this.finish();
			}
		}
	}
	
	/**
	 * Can be called any number of times; resetting to null lets later checks show a new dialog.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
