/*
 * Shows an OPDS shop catalogue as an HTML page from the app's assets inside a WebView, and lets
 * that page drive the app through a JavaScript bridge. onCreate configures the WebView, fills the
 * page template from the launching intent's extras and loads it. Asset links stay in the WebView,
 * and every other link is handed to an external app. The page then calls the "opdsstatus" bridge
 * to open a book, open a URL in another app, show dialogs, store shop feedback or close the
 * screen. The back key is forwarded to the page, and the progress dialog field is shared by the
 * bridge's UI-thread runnables, onPause and dismissProgressDialog.
 */
package com.sysalin.epub.epubreader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.library.opds.OpdsShopsDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class OPDSActivity extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    @TargetApi(  Build.VERSION_CODES.JELLY_BEAN)
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opds);
        // The tracker is taken once here and used by onStart and onStop for screen and lifecycle
        // events.
        tracker = ((EpubReaderApplication) this.getApplication()).getTracker();

        final ActionBar actionBar = getActionBar();
        // A resource flag decides whether the action bar shows the reader title; the Up arrow is
        // enabled either way and is handled in onOptionsItemSelected.
        if (getResources().getBoolean(R.bool.action_bar_set_display_show_title_enabled)) {
            actionBar.setTitle(R.string.epub_reader_title);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        else {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);

	    WebView webView = (WebView)findViewById(R.id.opdswebview);
        WebSettings ws = webView.getSettings();
		// JavaScript must be on for the page to call the "opdsstatus" bridge and for onBackPressed
		// to call OB.backupOneLevel().
		ws.setJavaScriptEnabled(true);
		// Cache is disabled so each load reads the assets and feeds afresh.
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ws.setAllowUniversalAccessFromFileURLs(true);
        }

        // file:///android_asset/ links are loaded here from the assets; other pages go to the browser,
        // so that only the app's own page reaches the bridge
	    webView.setWebViewClient(new WebViewClient() {
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            Log.d("OPDSActivity", "Error loading URL: error=" + errorCode + ", description=" + description + ", failing URL: " + failingUrl);
	        }
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	// Asset pages are read here and loaded as data; every branch returns true, so the
	        	// WebView itself never navigates to a clicked URL.
	        	if (url.startsWith("file:///android_asset/")) {
	                Log.d("OPDSActivity", "shouldOverrideUrlLoading: Trying to load file " + url.substring(22)); // remove Android asset directory to find the file in the asset directory
	                try {
	                	InputStream asset_file = getAssets().open(url.substring(22));
	                    // available() sizes the buffer for the whole asset, and a single read
	                    // fills it before the page is decoded as UTF-8 HTML.
	                    byte[] buffer = new byte[asset_file.available()];
	                    asset_file.read(buffer);
	                    asset_file.close();
	                    Log.d("OPDSActivity", "URL for back button: " + url);
	                    // Passing the clicked URL as the history URL gives the back stack a real
	                    // address instead of the data load.
	                    view.loadDataWithBaseURL("file:///android_asset/", new String(buffer), "text/html", "utf-8", url);
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	        		return true; // We have handled the URL
	        	}
                Log.d("OPDSActivity", "shouldOverrideUrlLoading: Handing the url to the browser: " + url);
                try {
                    // Any non-asset link, such as an http feed link, goes to whichever app handles
                    // ACTION_VIEW; if none exists, the link is only logged.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.d("OPDSActivity", "shouldOverrideUrlLoading: no app opens " + url);
                }
	        	return true;
            }
	        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	        	Log.d("OPDSActivity", "shouldInterceptRequest: OPDSActivity.myWebView wants to load URL=" + url);
	        	WebResourceResponse webResourceResponse = null;
	        	if (url.startsWith("file:///android_asset/www/")) {
	                try {
	                    Log.d("OPDSActivity", "shouldInterceptRequest: Trying to load asset " + url.substring(7));
	                    // removed "file://"
	                	final String asset_path_and_query = url.substring(25); // eliminating "file:///android_asset/www", yet keeping a possible "?" query parameter at the end of a JavaScript file
	                    // A query after ".js" is cut off but the extension is kept:
	                    // "/js/app.js?v=2" has ".js?" at index 7, so query_pos becomes 10 and the
	                    // asset path is "/js/app.js". Without ".js?", the whole string is used.
	                    int query_pos = asset_path_and_query.indexOf(".js?");
	                    if (query_pos == -1)
	                    	query_pos = asset_path_and_query.length();
	                    else
	                    	query_pos += 3;
	                    Log.d("OPDSActivity", "shouldInterceptRequest: asset after removing query string (queryString=" + query_pos + ") if any: " + asset_path_and_query.substring(0, query_pos));
	            	    LocalizedAssets.AssetStream final_asset_name = LocalizedAssets.openLocalizedAsset(OPDSActivity.this, getAssets(), "www", asset_path_and_query.substring(0, query_pos));
	            	    // A missing asset is turned into an IOException so that the catch below
	            	    // logs it and the method returns null.
	            	    if (final_asset_name == null)
	            	    	throw new IOException("Asset file not found");
	            	    Log.d("OPDSActivity", "   final asset name: " + final_asset_name.stream.toString());
	            	    // Each intercepted asset is served with the "text/html" type and UTF-8
	            	    // encoding, whatever its extension.
	            	    webResourceResponse = new WebResourceResponse("text/html", "UTF-8", final_asset_name.stream);
	                } catch (IOException e) {
	                    Log.d("OPDSActivity", "shouldInterceptRequest: asset not found, corresponding to url " + url);
	                }
	            } else {
                    Log.d("OPDSActivity", "shouldInterceptRequest: Trying to load unchanged url " + url);
	            }
	            return webResourceResponse;
	        }
	    });
	    
	    webView.setWebChromeClient(new WebChromeClient() {
	    	public boolean onConsoleMessage(ConsoleMessage cm) {
	    		Log.d("OPDSActivity", cm.message() + " -- From line "
                         + cm.lineNumber() + " of "
                         + cm.sourceId() );
	            return true;
	          }
	    });
	    // The bridge object is exposed to page scripts under the global name "opdsstatus".
	    webView.addJavascriptInterface(new JsBridge(), "opdsstatus");

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to show, so the activity closes before reading any of
        // them.
        if (extras == null) {
            finish();
            return;
        }
        int opdsShopId = extras.getInt("shopId");
        String opdsShopName = extras.getString("shopname");
        String opdsShopURL = extras.getString("shopurl");
        String breadCrumb = extras.getString("breadcrumb", "");
        // Two strings are expected: the asset folder and the path inside it, as in { "www",
        // "/help/about.html" } used for the help page.
        String[] fileToShow = extras.getStringArray("filetoshow");

        Log.d("OPDSActivity", "Trying to display file " + fileToShow[0] + "(localization)" + fileToShow[1]);

        try {
            LocalizedAssets.AssetStream asset_file = LocalizedAssets.openLocalizedAsset(this, getAssets(), fileToShow[0], fileToShow[1]);
            byte[] buffer = new byte[asset_file.stream.available()];
            asset_file.stream.read(buffer);
            asset_file.stream.close();
            Log.d("OPDSActivity", "URL for back button: " + asset_file.path);
            String html = new String(buffer);
            // The page is a format template taking, in order, an integer shop id and three strings
            // that are escaped so they can sit inside script string literals. A literal percent
            // sign in the template must be written as "%%", or the format call throws.
            html = String.format(Locale.US, html, opdsShopId, escapeJs(opdsShopName), escapeJs(opdsShopURL), escapeJs(breadCrumb));
            // The asset's path becomes the history URL, so backing out of later asset pages can
            // return to this one.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", asset_file.path);
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

    @Override
    protected void onStart() {
        super.onStart();
        // The screen name set here stays on the tracker, so the screen view sent in onStop carries
        // it too.
        tracker.setScreenName("Activity~OPDSActivity");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").setAction("Start").setLabel("Activity~OPDSActivity").build());
    }

    @Override
    protected void onStop() {
        super.onStop();
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").setAction("Stop").setLabel("Activity~OPDSActivity").build());
    }

    @Override
    protected void onPause() {
        // The wait dialog is dismissed and cleared before pausing so that none is left showing
        // over a paused screen.
        dismissProgressDialog();
        super.onPause();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("OPDSActivity", "Creating the HELP icon on the Action Bar");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.opds, menu);
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.action_help:
	        Intent helpIntent = new Intent(this.getBaseContext(), HelpActivity.class);
	        // HelpActivity takes the same "filetoshow" pair of asset folder and path that this
	        // activity reads.
	        helpIntent.putExtra("filetoshow", new String[] { "www", "/help/about.html" });
	        Log.d("OPDSActivity", "Starting HelpActivity from OPDSActivity");
	        startActivity(helpIntent);
	        return true;
	    case android.R.id.home:
	    	/* Go back to the normal Library card catalog */
	        Log.d("OPDSActivity", "Hit the UP button in OPDSActivity");
	    	Intent intent = new Intent(getBaseContext(), EpubBookListActivity.class);
	    	// CLEAR_TOP returns to an existing book list instance and drops the activities above
	    	// it, including this one.
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(intent);
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onBackPressed() {
		// Back navigation is left to the page script; when it has no level left to go up, it is
		// expected to call cannotBackupOneLevel, which closes the activity.
		WebView webView = (WebView)findViewById(R.id.opdswebview);
		webView.loadUrl("javascript:OB.backupOneLevel()");
	}

    private static String escapeJs(String unsafe) {
        String safe = "";
        for (int i=0; i<unsafe.length(); i++) {
            switch (unsafe.charAt(i)) {
                case '\'':
                    safe += "\\'";
                    break;
                case '"':
                    safe += "\\\"";
                    break;
                case '\\':
                    safe += "\\\\";
                    break;
                // line breaks end a script string, and "</script>" the script itself
                case '\n': case '\r': case '\u2028': case '\u2029': case '<':
                    safe += String.format(Locale.US, "\\u%04x", (int) unsafe.charAt(i));
                    break;
                default:
                    safe += unsafe.charAt(i);
                    break;
            }
        }
        return safe;
    }

    /**
     * Holds the one wait dialog that is showing, if any; it is null when none is shown, so that a
     * second start request cannot stack another dialog.
     */
    private ProgressDialog progressDialog = null;

	private final class JsBridge {
		
		@JavascriptInterface
		public void getEPUB(String url) {
            Log.d("OPDSActivity", "Requesting to retrieve EPUB from " + url);
            // The feed's EPUB link is passed as the data of a VIEW intent with the EPUB MIME type,
            // for MainActivity to open.
            Uri uri = Uri.parse(url);
            Intent myIntent = new Intent(getBaseContext(), MainActivity.class);
            myIntent.setAction(android.content.Intent.ACTION_VIEW).setDataAndType(uri, "application/epub+zip");
            Log.d("OPDSActivity", "Starting MainActivity from OPDSActivity");
            // finish() only schedules this screen's end, so startActivity on the next line still
            // runs; reading the book then doesn't return to the catalogue.
            finish(); // shutdown this Activity, as we will be opening a new Activity to read the book
            startActivity(myIntent);
		}

        @JavascriptInterface
        public void invokeBrowser(String url, String mimetype) {
            Log.d("OPDSActivity", "Requesting to invoke browser on url=" + url + ", MIME type=" + mimetype);

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The page supplies the MIME type so that Android picks an app for that type. If no
            // app matches, startActivity throws ActivityNotFoundException, which isn't caught
            // here.
            intent.setDataAndType(uri, mimetype);
            startActivity(intent);
        }

        // The page calls these on the bridge thread; dialogs are built and kept on the UI thread.
        @JavascriptInterface
        public void error_dialog(final String title, final String message) {
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder;
                    AlertDialog alertDialog;

                    builder = new AlertDialog.Builder( OPDSActivity.this );
                    builder.setTitle(title)
                           .setMessage(message);
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }
        
        @JavascriptInterface
        public void startWaitAnimationDialog() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // A second start while a dialog is showing is ignored, because the field is
                    // then not null.
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(OPDSActivity.this, getString(R.string.opds_wait_feed), getString(R.string._please_wait_), true);
                    }
                }
            });
        }
         
        @JavascriptInterface
        public void dismissWaitAnimationDialog() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Dismissal runs on the UI thread through the same helper onPause uses, so the
                    // field is reset to null in one place.
                    dismissProgressDialog();
                }
            });
        }
        
        @JavascriptInterface
        public void cannotBackupOneLevel() {
        	finish();
        }

        @JavascriptInterface
        public void opdsShopFeedback(String opdsShopId, String status) {
            // The id arrives from the page as text; Integer.parseInt throws NumberFormatException
            // if it isn't a decimal integer.
            int id = Integer.parseInt(opdsShopId);
            Log.d("OPDSActivity", "need to save to Shops database: id=" + id);
            try {
                // The feedback is saved to the shop database under this id; a database failure is
                // shown to the user as an alert that includes the exception text.
                OpdsShopsDatabase.getInstance(getBaseContext()).saveShopFeedback(id, status);
            } catch (OpdsShopsDatabase.OpdsShopsSQLException e) {
                AlertDialog.Builder builder;
                AlertDialog alertDialog;

                builder = new AlertDialog.Builder( OPDSActivity.this );
                builder.setTitle(R.string.opdsshops_error_internal_db_error)
                        .setMessage(e.toString());
                alertDialog = builder.create();
                alertDialog.show();
            }
        }
	};

    /**
     * Dismisses the dialog and clears the field, so that a later startWaitAnimationDialog can show
     * a new one; calling it with no dialog does nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    /** Google Analytics */
    com.google.android.gms.analytics.Tracker tracker;
}
