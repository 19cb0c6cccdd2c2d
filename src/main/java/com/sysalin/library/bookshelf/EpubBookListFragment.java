/*
 * Single-pane list of books grouped by group name; tapping a row opens the book through
 * EpubBookListActivity.openBook with the row's _id. The host must be an EpubBookListActivity,
 * since onCreate casts to it and registers a sort listener there that reloads the list. onCreate
 * builds the adapter with no cursor, and refreshListView then fills that same adapter from the
 * local shelf, the default books and the cloud books using one fixed query. onActivityCreated
 * clears the cloud status line and may start CloudSubmitActivity for a password reset.
 */
package com.sysalin.library.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.R;
import com.sysalin.epub.epubreader.StaticUIFunctions;
import com.sysalin.library.cloud1.CloudStaticFunctions;
import com.sysalin.library.cloud1.CloudStatusLineFragment;
import com.sysalin.library.cloud1.CloudSubmitActivity;

public class EpubBookListFragment extends ListFragment {

	/**
	 * The application's default preferences, used by the adapter and for the cloud flags.
	 */
	private SharedPreferences prefs;
	/**
	 * Null until onCreate; removed from the ListView in onDestroyView.
	 */
	private BookInfoCursorAdapter bookAdapter;
	
    /**
	 * Constructor.
	 * It initializes bookAdapter with null, because the adapter needs
	 * an Android context, which is only available once the fragment is attached.
     */
	public EpubBookListFragment() {
		this.bookAdapter = null;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("EpubBookListFragment", "EpubBookListFragment.onAttach was called");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("EpubBookListFragment", "EpubBookListFragment(not two-pane).onCreate was entered");
        this.setHasOptionsMenu(true);
		// Hosting this fragment in any other activity makes this cast throw ClassCastException.
		EpubBookListActivity activity = (EpubBookListActivity)getActivity();
		// prefs is set only here, so refreshListView and onActivityCreated depend on onCreate having
		// run first.
		this.prefs = ((EpubReaderApplication)activity.getApplication()).getDefaultPreferences();
		// The sortMode value is not read; each change reruns the same query.
		activity.setSortModeListener(new SortModeListener() {
			@Override
			public void onSortModeChanged(int sortMode) {
				refreshListView();
			}
		});
        
        // Create an empty adapter we will use to display the loaded data.
        // We pass null for the cursor; the data is filled in later when the book list is loaded.
        // Rows are inflated with the activity, so their android:onClick="onClickInfoIcon" finds it.
        this.bookAdapter = new BookInfoCursorAdapter(getActivity(), 
        										R.layout.bookshelf_item, null,
        	             new String[] { 	"_id", 
        								    "DC_TITLE", 
        								    "DC_CREATOR",
        								    "DC_PUBLISHER",
        								    "COVER_PICTURE"}, 
                         new int[] {
                        				R.id._id,
                         				R.id.book_name, 
                         				R.id.author_name,
                         				R.id.shelf_publisher_name,
									    R.id.cover_image}, 
                         0, this.prefs);
        // Associate the (now empty) adapter with the ListView.
        this.setListAdapter(this.bookAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
		// The book id is read from the row's _id text view; a row without that view is only
		// logged.
		TextView txtView = (TextView)v.findViewById(R.id._id);

		if(txtView == null) {
			Log.d("EpubBookListFragment", "did not find _id view for onListItemClick: position=" + position + ", id=" + id);
		}
		else {
			String idString = (String)txtView.getText();
			// Text that is not an integer makes parseInt throw NumberFormatException.
			int epubId = Integer.parseInt(idString);
			
			EpubBookListActivity.openBook(getActivity(), epubId);
		}
    }
    
    protected void refreshListView() {    
    	if(this.getActivity() != null) {
    		// Inner joins through EPUB_GROUPS_TABLE on DC_IDENTIFIER give one row per book and
    		// group, so a book in two groups appears twice and a book in no group is left out;
    		// rows are ordered by SORT_TYPE descending, then by group name.
    		String sql = "SELECT EPUB_TABLE._id AS _id, COVER_PICTURE, DC_TITLE, DC_CREATOR, DC_PUBLISHER, LAST_ACCESS_TIME, LAST_PAGE_READ_SPINE, LAST_PAGE_READ_PAGE, LAST_PAGE_READ_PAGES_IN_CHAPTER, GROUP_NAMES_TABLE.INDIRECT AS INDIRECT, GROUP_NAMES_TABLE.GROUP_NAME AS GROUP_NAME FROM EPUB_TABLE JOIN EPUB_GROUPS_TABLE ON EPUB_TABLE.DC_IDENTIFIER = EPUB_GROUPS_TABLE.DC_IDENTIFIER JOIN GROUP_NAMES_TABLE ON EPUB_GROUPS_TABLE.GROUP_ID = GROUP_NAMES_TABLE._id ORDER BY GROUP_NAMES_TABLE.SORT_TYPE DESC,GROUP_NAMES_TABLE.GROUP_NAME ASC";

    		// All three loaders receive the same adapter and the same SQL.
    		StaticUIFunctions.refreshBookshelf(this.getActivity().getBaseContext(), 
        			this.prefs, 
        			this.bookAdapter, 
        			sql);
    		StaticUIFunctions.fetchDefaultBooks(getActivity(), bookAdapter, sql, 0);
    		StaticUIFunctions.fetchCloudBooks(getActivity(), bookAdapter, sql);
    	}
    	else {
    		Log.d("EpubBookListFragment", "refreshListView/single-pane: getActivity()==null");
    	}
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("EpubBookListFragment", "Detached EpubBookListFragment from EpubBookListActivity, callbacks no longer work");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    	CloudStatusLineFragment statusLine = 
    			(CloudStatusLineFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.cloud_status_line);
    	// The status line fragment may not be present in the layout, hence the null check.
    	if(statusLine != null) {
    		statusLine.setStatusLineMessage(null);
    	}

    	// && evaluates consumeFlag first, so it runs every time, even for a logged-in user; the
    	// reset screen opens only when isResetPassword2Recent is also true.
    	if(CloudStaticFunctions.consumeFlag(prefs, "cloud_registration_nagging") && 
    			!CloudStaticFunctions.isLoggedIn(prefs)) {
    		Log.d("EpubBookListFragment", "Starting the cloud registration nagging dialog"); 
    		// start the dialog
    		if(CloudStaticFunctions.isResetPassword2Recent(this.prefs)) {
    			Intent intent = new Intent(this.getActivity().getBaseContext(), CloudSubmitActivity.class);
    			// CLEAR_TOP brings an existing CloudSubmitActivity forward and closes the
    			// activities above it.
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	       	intent.putExtra("action", CloudSubmitActivity.CloudRegisterAction.CLOUD_RESET_PASSWORD2);
    	       	this.startActivity(intent);
    		}
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }    

    @Override
    public void onResume() {
    	super.onResume();
    	// The list is reloaded on every onResume, so returning from another activity, a
    	// dialog-styled one included, shows current data.
    	loadBookList();
    }
    
	private void loadBookList() {
		// The status line is cleared after the reload has been started.
		this.refreshListView();
	
		// clean up the cloud status line
		CloudStatusLineFragment statusLine = 
					(CloudStatusLineFragment)this.getActivity().getSupportFragmentManager().findFragmentById(R.id.cloud_status_line);
				if(statusLine != null) {
					statusLine.setStatusLineMessage(null);
			    	}
	}
    
    @Override
    public void onDestroyView() {
    	// The adapter is removed from the ListView before the view is torn down.
    	this.setListAdapter(null);
    	super.onDestroyView();
    }
}
