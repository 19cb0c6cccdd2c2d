/*
 * Lists one book's bookmarks and returns the chosen one to the hosting activity. onCreate reads
 * the EPUB row id from the arguments, loads that EpubRecord to get its dc:identifier and builds an
 * adapter with no cursor; onResume and reloadBookmarks then fill it from
 * BookmarksDatabase.queryBookmarkSummaries. Tapping a row sets the row's LOCID as the activity
 * result, marks in the default preferences that the reader should skip reloading the EPUB, and
 * finishes the activity.
 */
package com.sysalin.library.bookmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.EpubSQLException;
import com.sysalin.epub.epubreader.HelpActivity;
import com.sysalin.epub.epubreader.R;
import com.sysalin.epub.epubreader.TocActivity;
import com.sysalin.library.cloud1.CloudStaticFunctions;

// BookmarkListFragment used only with the single-pane configuration

public class BookmarkListFragment extends ListFragment
{
	/**
	 * Row id of the EPUB in EpubDatabase, read from the "epub" argument and passed on to
	 * TocActivity.
	 */
	private int epubId;
	/**
	 * Key under which BookmarksDatabase stores this book's rows; every cursor refresh queries by
	 * it.
	 */
	private String dcIdentifier;

	private SimpleCursorAdapter adapter = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
       	Log.d("BookmarkListFragment", "BookmarkListFragment(not two-pane).onCreate was entered");
        
        // Without this the fragment's bookmarks_display menu is never inflated.
        setHasOptionsMenu(true);
        
        // we expect the information on the EPUB we have bookmarks for,
        // given as the EPUB record id
		Bundle args = getArguments();
		// With no arguments there is no book to list, so the host activity is closed at once.
		if (args == null)
		{
			getActivity().finish(); // it is a fiasco
			return;
		}
		epubId = args.getInt("epub");
		EpubRecord epub;
        try
        {
            EpubDatabase db = EpubDatabase.getInstance(this.getActivity().getApplicationContext());
            epub = db.loadEpub(
                    new EpubRecord(this.getActivity().getBaseContext()), "WHERE _id=?",
                    new String[] {String.valueOf(epubId)});            
        }
        catch (EpubSQLException ex)
        {
        	// A database failure shows the exception text in a dialog and closes the host
        	// activity.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
 		    builder.setTitle(R.string.epub_error_internal_db_error).
 		    	setMessage(ex.toString());
 		    AlertDialog dialog = builder.create();
 		    dialog.show();
 		    getActivity().finish();
     		return; // fatal error, we are out of here
        }
        
        // now we know EPUB dc:identifier 'dcIdentifier' 
        
        this.dcIdentifier = epub.getDcIdentifier();
        
		// Maps the _ID, LOCID and NOTES columns onto the item views; onListItemClick later reads
		// the LOCID back from the bound locid view. The cursor starts null and flag 0 means no
		// automatic requery, so data arrives only through refreshCursor.
		adapter = new SimpleCursorAdapter(this.getActivity(), R.layout.bookmark_item,
				null /* cursor */,
				new String[] {BaseColumns._ID, "LOCID", "NOTES"},
				new int[]{R.id._id, R.id.locid, R.id.bookmark}, 0);
		setListAdapter(adapter);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.bookmarks_display, menu);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.bookmarks_none));
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
        
        // Requerying on every resume shows bookmarks added or edited while another activity was on
        // top.
        refreshCursor(dcIdentifier);
    }

    private void refreshCursor(String bookId)
    {
    	BookmarksDatabase db = BookmarksDatabase.getInstance(this.getActivity().getBaseContext());
    	// changeCursor closes the previous cursor, so repeated refreshes do not leak cursors.
    	adapter.changeCursor(db.queryBookmarkSummaries(bookId));
    	adapter.notifyDataSetChanged();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = true;
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
        	getActivity().finish();
        }
        else if (id == R.id.action_toc)
        {
        	Intent intent = new Intent(this.getActivity().getBaseContext(), TocActivity.class);
        	intent.putExtra("epub", epubId);
        	// Forwards the result: whatever TocActivity sets as its result goes to this activity's
        	// caller rather than back here.
        	intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        	startActivity(intent);
        }
        else if (id == R.id.action_help)
        {
            Intent intent = new Intent(this.getActivity().getBaseContext(), HelpActivity.class);
            // this really should be a constant or something!
            String[] fileToShow = {"www","/help/about.html"};
            intent.putExtra("filetoshow", fileToShow);
            startActivity(intent);
        }
        else 
        {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;    	
    }

    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.d("BookmarkListFragment", "BookmarkListFragment.onAttach was called");
    }

    @Override
    public void onDestroyView() 
    {
        setListAdapter(null);
        super.onDestroyView();
    }
   
    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.d("BookmarkListFragment", "Detached BookmarkListFragment from BookmarkDisplayActivity.");
    }
    
    // ============ process the bookmark selection via the list item click =============
    // the selected bookmark is returned as the activity result so that it can be displayed
    
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id)
    {
        super.onListItemClick(parent, v, position, id);
        
        // Both views belong to the bookmark_item row filled by the adapter, so their text is the
        // row's _id and LOCID.
        TextView idView = (TextView) v. findViewById(R.id._id);
        TextView locidView = (TextView) v. findViewById(R.id.locid);
        
        // A row without the _id view is only logged; the activity stays open.
        if (idView == null)
        {
        	Log.d("BookmarkListFragment", "did not find _id view for onListItemClick: position=" +
        			position + ", id=" + id);

        }
        else
        {
        	String locid = locidView.getText().toString();
            Intent result = new Intent();
            result.putExtra("bookmark", locid);
            // The result must be set before finish() for the caller to receive the LOCID under
            // "bookmark".
            this.getActivity().setResult(Activity.RESULT_OK, result);
            // tell EpubReaderActivity not to reload the same EPUB
            SharedPreferences preferences = 
                    ((EpubReaderApplication) this.getActivity().getApplication()).getDefaultPreferences();
            CloudStaticFunctions.setSkipEpubReloadTimestamp(preferences);
        	this.getActivity().finish();
            
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        return;
    }
    
    public void reloadBookmarks()
    {
        // Lets the host refresh the list after bookmarks change without waiting for onResume.
        refreshCursor(this.dcIdentifier);
    }
}
