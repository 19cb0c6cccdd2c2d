/*
 * Searches one EPUB for the text given in the intent extras "epub" and "query", saves the query as
 * a recent suggestion and lists the matches. If EpubIndex reports that the book is not indexed
 * yet, a progress dialog is shown and an IndexEpubTask is started with the book id and the query.
 * dismissWaitDialog and searchIndexedEpub are package-visible, so other classes in the package can
 * call them. Tapping a result returns its URI as "CFI", together with the query, as RESULT_OK, and
 * preferences are committed on pause, on Up and on selection.
 */
package com.sysalin.epub.epubreader;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class SearchActivity extends ListActivity {
	private String query;
	/**
	 * Kept across intents, because the current value is the default when a new intent has no
	 * "epub" extra.
	 */
	private int epubId;
	/**
	 * Non-null while a dialog is shown; this stops a second dialog from being opened.
	 */
	private ProgressDialog waitDialog = null;
	private SharedPreferences prefs;
	com.google.android.gms.analytics.Tracker tracker;
	
	/**
	 * Shows a progress dialog while the EPUB is being indexed
	 */
	private void showWaitDialog() {
		Log.d("SearchActivity", "SearchActivity.startWaitAnimation was called");
		if(this.waitDialog == null) {
			this.waitDialog = 
					ProgressDialog.show(this, this.getString(R.string.while_indexing_epub), 
										this.getString(R.string._please_wait_), 
										true);
		}
	}

	private void handleIntent(Intent intent) {

		// The extras come from getIntent(), not from the parameter; onNewIntent calls setIntent
		// first, so both refer to the same intent.
		Bundle inputParameters = this.getIntent().getExtras();
		if(inputParameters == null)
		{
			// Without extras nothing is searched and the activity closes.
			this.finish();
		}
		else {
			this.epubId = inputParameters.getInt("epub", this.epubId);
			this.query = inputParameters.getString("query");
			
			Log.d("SearchActivity", "entered handleIntent. query = " + this.query);
			if(this.query != null) {
				// Single quotes, double quotes and backslashes become spaces; for example, O'Brien
				// becomes O Brien.
				this.query = this.query.replaceAll("['\"\\\\]", " ");
		    	// The authority and mode 1 (DATABASE_MODE_QUERIES) must match the setup of the
		    	// registered suggestion provider.
		    	SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
		    			"com.sysalin.epub.epubreader.SearchSuggestionProvider", 1);
		    	suggestions.saveRecentQuery(this.query, null);
		    	this.search(this.epubId, this.query);
			}
		}
    }

	/**
	 * Dismisses wait animations. Should be called by an asynchronous task wrapper somewhere.
	 */
	final void dismissWaitDialog() {
		Log.d("SearchActivity", "SearchActivity.dismissWaitAnimation was called");
		if(this.waitDialog != null) {
			try {
				// If dismiss throws, the error is logged and the field is still cleared, so a
				// later showWaitDialog can open a new dialog.
				this.waitDialog.dismiss();
			}
			catch(Exception e) {
				Log.d("SearchActivity", "SearchActivity.dismissWaitAnimation: dismiss() threw an exception: " 
						+ e.getMessage());
				e.printStackTrace();
			}
			this.waitDialog = null;
		}
	}
	
	/**
	 * Searches an already indexed EPUB and shows the results in the list.
	 */
	final void searchIndexedEpub(int id, String queryText) {
		Log.d("SearchActivity", "doMySearchOnIndexedEpub(" + id + "," + queryText + ")");
		// The cursor's columns are mapped to views by position: CHAPTER_NAME to chapter, POSITION
		// to position, SNIPPET_TEXT to text and URI to url.
		SearchDatabase database = SearchDatabase.getInstance(getBaseContext());
		Cursor cursor = database.queryIndex(id, queryText);
		Log.d("SearchActivity", "doMySearchOnIndexedEpub: cursor length = " + 
								cursor.getCount());
		// Now pass the cursor into the list view
		SearchResultsAdapter adapter = new SearchResultsAdapter(this,
                									this,
                									R.layout.search_item, 
													cursor,
		        	             new String[] { 	"CHAPTER_NAME", 
												"POSITION",
		        								"SNIPPET_TEXT",
												"URI"}, 
		                         new int[] {
		                        				R.id.chapter,
												R.id.position,
		        								R.id.text,
		   									    R.id.url}, 
		                         0);
		setListAdapter(adapter);
	}
	
	public void search(int epubId, String query) {
		EpubIndex epubIndex = EpubIndex.getInstance(getApplicationContext());
		// An indexed book is searched at once; otherwise the search waits until indexing has run.
		if(epubIndex.isIndexed(epubId))
		{
			this.searchIndexedEpub(epubId, query);
		}
		else {
			// First, need to index
			Log.d("SearchActivity", "doMySearch(" + epubId +"): need to index the EPUB before actual search");
			this.showWaitDialog();
			// Indexing runs off the calling path, and the task receives the query together with
			// the book id.
			new IndexEpubTask( this, epubIndex, epubId, query).execute();
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
        EpubReaderApplication application = (EpubReaderApplication)this.getApplication();
        this.tracker = application.getTracker();
		this.prefs = application.getPreferences();
		ActionBar actionBar = this.getActionBar();
        actionBar.setTitle(R.string.epub_reader_title);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        this.handleIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search, menu);
		return true;
	}
	
    @Override
    protected void onListItemClick (ListView l, View v, int position, long id) {
    	// The url view is filled from the URI column, and its text is returned under "CFI".
    	String uri = ((TextView)v.findViewById(R.id.url)).getText().toString();
    	Log.d("SearchActivity", "Selected URL=" + uri);
    	Intent result = new Intent();
    	result.putExtra("CFI", uri);
    	result.putExtra("query", query);
    	setResult(Activity.RESULT_OK, result);
		// Preferences are committed before finishing, the same as on Up and in onPause.
		CloudPrefs.commit(this.prefs);
    	finish();
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent must come first so that handleIntent's getIntent() sees the new extras.
		this.setIntent(intent);
		this.handleIntent(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_search:
			Log.d("SearchActivity", "Search was requested");
			this.onSearchRequested();
			return true;
		case android.R.id.home:
	    	CloudPrefs.commit(this.prefs);
			this.finish();
			return true;
		case R.id.action_help:
			Intent helpIntent = new Intent(this.getBaseContext(), HelpActivity.class);
			// The help screen is given a two-element path array under "filetoshow".
			helpIntent.putExtra("filetoshow", new String[]{"www", "/help/about.html"});
			this.startActivity(helpIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
		CloudPrefs.commit(this.prefs);
    }
    
    @Override
    protected void onStart() {
	      super.onStart();
	      this.tracker.setScreenName("Activity~SearchActivity");
	      this.tracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
	      this.tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
	         .setCategory("Activity")   // category for the event
	         .setAction("Start")      // event name
	         .setLabel("Activity~SearchActivity")    // label
	         .build());
    }

    @Override
    protected void onStop() {
       super.onStop();
	      this.tracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
	      this.tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
	         .setCategory("Activity")   // category for the event
	         .setAction("Stop")      // event name
	         .setLabel("Activity~SearchActivity")    // label
	         .build());
    }
}
