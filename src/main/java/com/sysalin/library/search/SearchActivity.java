package com.sysalin.library.search;

import android.app.ActionBar;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.HelpActivity;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.cloud1.CloudStaticFunctions;

/**
 * Searches the full-text index of one EPUB and returns the selected hit's location to the caller
 * as the activity result.
 */
public class SearchActivity extends ListActivity {
	private ProgressDialog progressDialog = null;
	private SharedPreferences preferences;
	private int epubId;
	private String query;
	
	// Analytics tracker.
	Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		mTracker = ((EpubReaderApplication)getApplication()).getTracker();
		preferences = ((EpubReaderApplication)getApplication()).getDefaultPreferences();
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.epub_reader_title);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// preferences must be set before this call, because onPause uses it even when handleIntent
		// finishes the activity at once.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
	    // because we're launching in singleTop mode, new search queries are coming
	    // in during the lifecycle. The new query string is attached to the new intent
	    setIntent(intent);
	    handleIntent(intent);
	}
	
	/**
	 * Handle the intent with which this activity was called
	 * 
	 * @param intent
	 */
	private void handleIntent(Intent intent) {
		// This reads getIntent() rather than the parameter. It sees the new intent only because
		// onNewIntent calls setIntent first.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			/* we do need extras with the EPUB uint id at least */
			finish();
			return;
		}
		// A query intent without "epub" keeps the id already held, so the new query searches the
		// same book. The first such intent gets 0.
		epubId = extras.getInt("epub", epubId);
		query = extras.getString(SearchManager.QUERY);
		Log.d("SearchActivity", "entered handleIntent. query = " + query);
		// Without a query nothing is searched, and the list keeps its earlier results.
		if (query != null) {
			// remove from the search string the characters that would upset the search engine, quotes and backslashes
			query = query.replaceAll("['\"\\\\]", " ");
			// and save the "clean" string as the recent query
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
            suggestions.saveRecentQuery(query, null);
            doMySearch(epubId, query, preferences);
        }		
	}

	@Override
	protected void onStart() {
		super.onStart();
		mTracker.setScreenName("Activity~SearchActivity");
		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Activity")
				.setAction("Start")
				.setLabel("Activity~SearchActivity")
				.build());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// This runs on every pause. Together with Up and item selection, every way out of this
		// screen records the timestamp.
		CloudStaticFunctions.setSkipEpubReloadTimestamp(preferences);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory("Activity")
		.setAction("Stop")
		.setLabel("Activity~SearchActivity")
		.build());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	        // Up finishes without setResult, so the caller receives RESULT_CANCELED.
	        case android.R.id.home:
	            // The Up button in the action bar closes the search
	        	CloudStaticFunctions.setSkipEpubReloadTimestamp(preferences);
	            finish();
	            return true;
	        case R.id.action_help:
	        	Intent helpIntent = new Intent(getBaseContext(), HelpActivity.class);
	    		/* file specification, relative to the embedded web server root, includes the domain name "www" */
	    		helpIntent.putExtra("filetoshow", new String[] {"www", "/help/about.html"});
	    		startActivity(helpIntent);
	    		return true;
	    	case R.id.action_search:
			    Log.d("SearchActivity", "Search was requested");
	        	// The search dialog's query comes back through onNewIntent, not through a new
	        	// activity.
	        	onSearchRequested();
	        	return true;
	        default:
	        	return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Searches at once when the book already has indexed blocks. Otherwise it indexes in the
	 * background behind a progress dialog and searches when indexing ends.
	 */
	public void doMySearch(final int epubId, final String query, final SharedPreferences preferences) {
		final SearchIndexer indexer = SearchIndexer.getInstance(getApplicationContext());
		
		// isIndexed also answers true when counting fails, so a count error leads straight to a
		// search rather than to reindexing.
		if (indexer.isIndexed(epubId)) {
			searchIndexedEpub(epubId, query);
			return;
		} else {
			Log.d("SearchActivity", "doMySearch(" + epubId + "): need to index the EPUB before actual search");
			startWaitAnimation();
			AsyncTask<Void,Void,Void> searchTask = new AsyncTask<Void,Void,Void>() {

				@Override
				protected Void  doInBackground(Void... unused) {
					// On failure, cancel(true) makes AsyncTask run onCancelled instead of
					// onPostExecute, so no search runs on a partial index.
					if (!indexer.indexEpub(epubId, preferences)) {
						/* we return here only on error, in which case the safest thing to do is to get out of the loop */
						cancel(true);
						return null;
					}
					return null;
				}

				@Override
				protected void onCancelled(Void unused) {
					onIndexCancelled(unused);
				}
				
				@Override
				protected void onPostExecute(Void unused) {
					// Stuff that updates the UI
					onIndexFinished(unused);
				}
				
				// This is not an AsyncTask override. Only onCancelled calls it, on the UI thread.
				protected void onIndexCancelled(Void unused) {
					dismissWaitAnimation();
					Toast.makeText(SearchActivity.this, getString(R.string.cannot_index_for_search), Toast.LENGTH_SHORT).show();
					return;
				}
				
				protected void onIndexFinished(Void unused) {
					dismissWaitAnimation();
					// The final locals captured here are used, not the fields, so a query arriving
					// during indexing does not change this search.
					searchIndexedEpub(epubId, query);
				}
			};
			
			searchTask.execute();
		}
	}

	private void searchIndexedEpub(final int epubId, final String query) {
		Cursor cursor;

		Log.d("SearchActivity", "doMySearchOnIndexedEpub(" + epubId + "," + query + ")");
		SearchDatabase db = SearchDatabase.getInstance(getBaseContext());
		// The cursor's rowid is aliased as _id, which CursorAdapter requires.
		try {
			cursor = db.search(epubId, query);
		} catch (SQLiteException e) { // the query is FTS syntax, which the user's words may break
			Toast.makeText(this, getString(R.string.search_query_not_understood), Toast.LENGTH_SHORT).show();
			return;
		}
		Log.d("SearchActivity", "doMySearchOnIndexedEpub: cursor length = " + cursor.getCount());
		// URI must stay bound to R.id.url, because onListItemClick reads the location back from
		// that view. Flags 0 registers no content observer.
		SearchResultAdapter adapter = new SearchResultAdapter(this,
				R.layout.search_item,
				cursor,
				new String[] {
						SearchDatabase.TABLE_COL_CHAPTER_NAME,
						SearchDatabase.TABLE_COL_POSITION,
						SearchDatabase.COL_SNIPPET_TEXT,
						SearchDatabase.TABLE_COL_URI
						},
				new int[] {
						R.id.chapter,
						R.id.position,
						R.id.text,
						R.id.url },
				0);
		
		setListAdapter(adapter);
	}

	// Override the onListItemClicked function from the super class
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Get the URL of the selected item and return it to the caller
		String url = ((TextView) v.findViewById(R.id.url)).getText().toString();
		// The location is taken from the text displayed in R.id.url, not from the cursor.
		Log.d("SearchActivity", "Selected URL=" + url);
		Intent resultIntent = new Intent();
		// "CFI" carries the JSON built by SearchIndexer (idref and contentCFI). "query" is the
		// cleaned query string.
		resultIntent.putExtra("CFI", url);
		resultIntent.putExtra("query", query);
		setResult(RESULT_OK, resultIntent);
		CloudStaticFunctions.setSkipEpubReloadTimestamp(preferences);
		finish(); 
	}
	
	/**
	 * Passes every bound column through Html.fromHtml, so the <b> tags inserted by snippet()
	 * display as bold.
	 */
	private class SearchResultAdapter extends SimpleCursorAdapter {

		private SearchResultAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public void setViewText(TextView v, String text) {
			v.setText(Html.fromHtml(text));
		}
		
	}

	/** Start an animated circle to notify the user to wait until the indexing is finished */
	private void startWaitAnimation() {
		Log.d("SearchActivity", "SearchActivity.startWaitAnimation was called");
	    // Repeated calls while a dialog is showing reuse it rather than stacking another.
	    if (progressDialog ==null) {
			progressDialog = ProgressDialog.show(this, getString(R.string.while_indexing_epub), getString(R.string._please_wait_), true);
		}
	}

	/** Dismiss the animation of the circle when indexing is finished */
	private void dismissWaitAnimation() {
		Log.d("SearchActivity", "SearchActivity.dismissWaitAnimation was called");
		if (progressDialog != null) {
			// dismiss() can throw once the dialog's window is gone, for example if the activity
			// finished while indexing ran. The exception is only logged.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				Log.d("SearchActivity", "SearchActivity.dismissWaitAnimation: dismiss() threw an exception: " + e.getMessage());
				e.printStackTrace();
			}
			// The field is cleared even when dismiss failed, so the next startWaitAnimation shows
			// a fresh dialog.
			progressDialog = null;
		}
	}

}
