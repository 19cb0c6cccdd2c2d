/*
 * Shows an epub's table of contents in a web view and returns the chosen entry to the caller.
 * onCreate finds the book by the "epub" extra id, decrypts its TOC file, puts the current spine
 * item's idref into a placeholder and loads the page. A tapped link under the TOC asset prefix is
 * not followed; its remainder is returned as the "CFI" result extra and the activity finishes. The
 * menu opens help or a bookmark list that answers this activity's caller directly.
 */
package com.sysalin.epub.epubreader;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sysalin.library.bookmark.BookmarkDisplayActivity;
import com.sysalin.library.cloud1.CloudStaticFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.crypto.CipherInputStream;

/**
 * Activity implementing user interface for Table of Contents
 */
public class TocActivity extends  Activity {
	/**
	 * Database id of the book, taken from the "epub" extra and passed on to the bookmark list.
	 */
	int bookId;
	com.google.android.gms.analytics.Tracker tracker;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the help layout and its web view.
		setContentView(R.layout.activity_help);

		EpubReaderApplication application = (EpubReaderApplication) getApplication();
		tracker = application.getTracker();
		prefs = application.getDefaultPreferences();
		
		ActionBar actionBar = getActionBar();
		if (getResources().getBoolean(R.bool.action_bar_set_display_show_title_enabled)) {
			actionBar.setTitle(R.string.epub_reader_title);
			actionBar.setDisplayShowTitleEnabled(true);
		} else {
			actionBar.setDisplayShowTitleEnabled(false);
		}
		actionBar.setDisplayHomeAsUpEnabled(true);

		WebView tocWebView = (WebView) findViewById(R.id.helpwebview);
		tocWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				final String fileUrlPrefix = "file:///android_asset/TOC/";
				// Is this a navigation event to another html file comprising the epub?
				boolean overrideThisEvent;
				if (url.startsWith(fileUrlPrefix)) {
					overrideThisEvent = true;
					String relativeUrl = url.substring(fileUrlPrefix.length());
					Log.d("TocActivity", "shouldOverrideUrlLoading: Trying to load file " + relativeUrl);
					Intent intent = new Intent();
					Log.d("TocActivity", "final CFI string = " + relativeUrl);
					intent.putExtra("CFI", relativeUrl);
					// The caller receives RESULT_OK with the relative path in the "CFI" extra.
					TocActivity.this.setResult(Activity.RESULT_OK, intent);
					CloudStaticFunctions.setSkipEpubReloadTimestamp(prefs);
					TocActivity.this.finish();
				} else {
					// Returning false lets the web view load any other URL itself.
					overrideThisEvent = false;
					Log.d("TocActivity", "shouldOverrideUrlLoading: Trying to load unchanged url " + url);
				}
				return overrideThisEvent;
			}
		});
		tocWebView.getSettings().setJavaScriptEnabled(true);
		Bundle e = this.getIntent().getExtras();
		// Without extras there is no book to show, so the activity closes; bookId stays 0.
		if (e == null) {
			this.finish();
		} else {
			bookId = e.getInt("epub");
			EpubRecord epubRecord;
			try {
				// Loads the one record whose _id matches the extra, filling a new EpubRecord.
				epubRecord = EpubDatabase.getInstance(getApplicationContext()).loadEpub(new EpubRecord(getBaseContext()), "WHERE _id=?", new String[] { String.valueOf(bookId) });
			} catch (EpubSQLException e1) {
				AlertDialog.Builder builderError = new AlertDialog.Builder(this);
				builderError.setTitle(R.string.epub_error_internal_db_error).setMessage(e1.toString());
				builderError.create().show();
				finish();
				return;
			}
			String fileToShow = epubRecord.getTocFilePath();
			String baseURL = epubRecord.getTocBaseUrl();
			// Idref of the spine item at the book's current spine index, which is the entry the
			// page emphasizes.
			String idrefToHighlight = epubRecord.getSpineItems().get(epubRecord.getCurrentSpine()).getIdref();
			Log.d("TocActivity", "TocActivity was invoked with filetoshow=" + fileToShow + " and baseURL=" + baseURL + ", will emphasize item whose idref=" + idrefToHighlight);
			try {
				boolean isFree = epubRecord.isFree();
				// The decryption cipher depends on whether the book is free.
				InputStream is = new CipherInputStream(new FileInputStream(new File(fileToShow)), 
						CryptFilesManager.getInstance().createDecryptionCipher(isFree));
				String dataBuffer = TocActivity.readStream(is);
				// The TOC markup contains the literal placeholder ~current-idref~, which is
				// replaced at every occurrence by the current idref.
				dataBuffer = dataBuffer.replaceAll("~current-idref~", idrefToHighlight);
				Log.d("TocActivity", "Contents of file to be displayed: " + dataBuffer);
				tocWebView.loadDataWithBaseURL(baseURL, dataBuffer, "text/html", "utf-8", null);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Store the flag TOC says there is no Bookmark
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("readactivity.TOCvsBookmarkMemory", 0);			
			editor.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		tracker.setScreenName("Activity~TocActivity");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
		.setCategory("Activity")
		.setAction("Start")
		.setLabel("Activity~TocActivity")
		.build());
	}

	@Override
	protected void onPause() {
		super.onPause();
		CloudStaticFunctions.setSkipEpubReloadTimestamp(prefs);
	}

	@Override
	protected void onStop() {
		super.onStop();
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
		.setCategory("Activity")
		.setAction("Stop")
		.setLabel("Activity~TocActivity")
		.build());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds the items to the action
		// bar if it is present in the layout.
		getMenuInflater().inflate(R.menu.toc, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true; only the default branch asks the superclass.
		boolean processed = true;
		switch (item.getItemId()) {
		case R.id.action_help:
			Intent intent = new Intent(getBaseContext(), HelpActivity.class);
			intent.putExtra("filetoshow", new String[] { "www", "/help/about.html" });
			Log.d("TocActivity",  "Starting HelpActivity from TocActivity");
			startActivity(intent);
			break;
		case R.id.action_bookmark:
			intent = new Intent(getBaseContext(), BookmarkDisplayActivity.class);			
			// FORWARD_RESULT passes this activity's result target to the bookmark list, so a
			// bookmark choice goes straight back to the activity that opened the TOC.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			intent.putExtra("epub", bookId);
			startActivity(intent);
			break;
    	case android.R.id.home:
    		// This is called when the Home (Up) button is pressed
    		// in the action bar.
    		CloudStaticFunctions.setSkipEpubReloadTimestamp(prefs);
    		finish();
    		break;
		default:
			processed = super.onOptionsItemSelected(item);
			break;
		}
		return processed;
	}

	/**
	 * Reads the contents of an input stream and returns it as a string.
	 * @param is the input stream
	 * @return the contents of the stream as a string.
	 */
	public static String readStream(InputStream is) {
		// Decodes the stream as UTF-8 line by line; every line, including the last, ends with "\n"
		// in the result, so CRLF input comes back with LF endings. It returns null only when UTF-8
		// is reported as unsupported on older platforms. A read error stops early and returns what
		// was read so far.
		StringBuilder data = new StringBuilder(65535);
		final String encoding = "UTF-8";
		BufferedReader br;
		// StandardCharsets is only available from KitKat on; older versions look the charset up by
		// name, which declares UnsupportedEncodingException.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) { 
			 br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		} else {
			try {
				br = new BufferedReader(new InputStreamReader(is, encoding));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.d("TocActivity", "\"" + encoding + "\" is unsupported encoding for InputStreamReader" );
				return null;
			}
		
		}
		String line;
		try {
			while((line=br.readLine())!=null) {
				data.append(line).append("\n");
			}

			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data.toString();
	}

}
