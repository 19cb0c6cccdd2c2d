package com.sysalin.library.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.R;
import com.sysalin.epub.epubreader.StaticUIFunctions;
import com.sysalin.library.cloud1.CloudStaticFunctions;
import com.sysalin.library.cloud1.CloudStatusLineFragment;
import com.sysalin.library.cloud1.CloudSubmitActivity;

/**
 * A gallery fragment showing the books using the grouped book gallery query.
 */
public class EpubBookGroupedGalleryFragment extends RecyclerFragment {

    private String query;
	private SharedPreferences preferences;
    private BookGalleryAdapter adapter = null;
    
    /**
     * The grid is refreshed at once. The status line message is also cleared.
     */
    final void reloadBooks() {
    	refreshGridView();
    	CloudStatusLineFragment statusLineFragment = (CloudStatusLineFragment)getActivity().getSupportFragmentManager().
    			findFragmentById(R.id.cloud_status_line);
    	if (statusLineFragment != null) 
    		statusLineFragment.setStatusLineMessage(null);
    }

    /**
     * When getActivity() returns null, nothing is refreshed and only a log line is written.
     */
    final void refreshGridView() {
		if (getActivity() != null) {
			StaticUIFunctions.refreshBookshelf(getActivity().getBaseContext(), preferences, adapter, query);
			StaticUIFunctions.fetchDefaultBooks(getActivity(), adapter, query, 1);
			StaticUIFunctions.fetchCloudBooks(getActivity(), adapter, query);
		}
		else
			Log.d("EpubBookGalleryFragment", "refreshGridView: getActivity()==null");
    }

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d("EpubBookGalleryFragment", "EpubBookGalleryFragment.onAttach was called");
    }
	
	/**
	 * The host must be an EpubBookListActivity, or the cast throws. Preferences and query are set
	 * here, before anything calls reloadBooks().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("EpubBookGalleryFragment", "EpubBookGalleryFragment.onCreate was entered");
		setHasOptionsMenu(true);
		final EpubBookListActivity activity = (EpubBookListActivity)getActivity();
		EpubReaderApplication application = (EpubReaderApplication) activity.getApplication();
		preferences = application.getDefaultPreferences();
    	activity.setSortModeListener(new SortModeListener() {
			@Override
			public void onSortModeChanged(int sortMode) {
				refreshGridView();
			}
		});
		query = activity.getString(R.string.sql_query_grouped_bookgallery);
        adapter = new BookGalleryAdapter(getActivity().getBaseContext(), null, 
        		new BookGalleryAdapter.OnTitleLongClickListener() {
			// a long click on a cover shows the book's details
			@Override
			public void onTitleLongClick(String titleId) {
				activity.onItemSelected(titleId);
			}
		}, new BookGalleryAdapter.OnGroupToggleListener() {
			// the group's books are shown or hidden by querying again
			@Override
			public void onGroupToggle(int idx, int collapsed) {
				refreshGridView();
			}
		});
        setAdapter(adapter);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onDetach() {
    	super.onDetach();
        Log.d("EpubBookGalleryFragment", "Detached EpubBookGalleryFragment from EpubBookListActivity, callbacks no longer work");
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	CloudStatusLineFragment statusLineFragment = (CloudStatusLineFragment)getActivity().getSupportFragmentManager().
    			findFragmentById(R.id.cloud_status_line);
    	if (statusLineFragment != null) 
    		statusLineFragment.setStatusLineMessage(null);
    	// while nagging for registration and not signed in, resume a pending password reset
    	if (CloudStaticFunctions.consumeFlag(preferences, "cloud_registration_nagging") && !CloudStaticFunctions.isLoggedIn(preferences)) {
			Log.d("EpubBookGalleryFragment", "Starting the cloud registration nagging dialog");
			// Only a pending password reset opens the dialog, at its second step. Otherwise no
			// dialog is started.
			if (CloudStaticFunctions.isResetPassword2Recent(preferences)) {
				Intent loginIntent = new Intent(getActivity().getBaseContext(), CloudSubmitActivity.class);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginIntent.putExtra("action", CloudSubmitActivity.CloudRegisterAction.CLOUD_RESET_PASSWORD2);
	        	startActivity(loginIntent);
			}
		}
    }

    /**
     * Every call reloads the books from scratch, also when a dialog-styled screen (the cloud
     * login) closes over the shelf.
     */
    @Override
	public void onResume() {
		super.onResume();
		reloadBooks();
	}

    /**
     * The adapter is detached before super.onDestroyView() runs.
     */
    @Override
    public void onDestroyView() {
    	setAdapter(null);
    	super.onDestroyView();
    }
}
