package com.sysalin.epub.epubreader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * A gallery fragment showing the books using the grouped book gallery query.
 */
public class EpubBookGroupedGalleryFragment extends BaseGalleryFragment {

    private String query;
	private SharedPreferences preferences;
    private BookGalleryAdapter adapter = null;
    
    /**
     * The loader runs in the background while the grid is refreshed at once, so the grid first
     * shows whatever the adapter already holds. The status line message is also cleared.
     */
    final void reloadBooks() {
    	BackgroundExecutor.execute(new BookGalleryLoader(this, i().getBaseContext(), preferences, query));
    	refreshGridView();
    	CloudStatusLineFragment statusLineFragment = (CloudStatusLineFragment)i().f().
    			a(R.id.cloud_status_line);
    	if (statusLineFragment != null) 
    		statusLineFragment.setStatusLineMessage((String) null);
    }

    /**
     * When i() returns null, nothing is refreshed and only a log line is written.
     */
    final void refreshGridView() {
		if (i() != null) {
			DisplayUtils.updateBookGallery(i().getBaseContext(), preferences, adapter, query);
			DisplayUtils.refreshBookGallery(i(), adapter, query, 1);
		}
		else
			Log.d("EpubBookGalleryFragment", "refreshGridView: getActivity()==null");
    }

	@Override
    public void a(Activity activity) {
        super.a(activity);
        Log.d("EpubBookGalleryFragment", "EpubBookGalleryFragment.onAttach was called");
    }
	
	/**
	 * The host must be an EpubBookListActivity, or the cast throws. Preferences and query are set
	 * here, before anything calls reloadBooks().
	 */
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		Log.d("EpubBookGalleryFragment", "EpubBookGalleryFragment.onCreate was entered");
		e(true);
		EpubBookListActivity activity = (EpubBookListActivity)i();
		EpubReaderApplication application = (EpubReaderApplication) activity.getApplication();
		preferences = application.getPreferences();
    	activity.setSortModeListener(new GalleryListener(this));
		query = activity.getString(R.string.sql_query_grouped_bookgallery);
        adapter = new BookGalleryAdapter(i().getBaseContext(), null, 
        		new GalleryItemCallback(this));
        setGalleryAdapter(adapter);
    }
    @Override
    public void a(View view, Bundle savedInstanceState) {
    	super.a(view, savedInstanceState);
    }
    @Override
    public void c() {
    	super.c();
        Log.d("EpubBookGalleryFragment", "Detached EpubBookGalleryFragment from EpubBookListActivity, callbacks no longer work");
    }
    
    @Override
    public void e(Bundle outState) {
    	super.e(outState);
    }
    
    @Override
    public void h(Bundle savedInstanceState) {
    	super.h(savedInstanceState);
    	CloudStatusLineFragment statusLineFragment = (CloudStatusLineFragment)i().f().
    			a(R.id.cloud_status_line);
    	if (statusLineFragment != null) 
    		statusLineFragment.setStatusLineMessage((String) null);
    	// while nagging for registration and not signed in, resume a pending password reset
    	if (CloudPrefs.getBoolean(preferences, "cloud_registration_nagging") && !CloudPrefs.isSignedIn(preferences)) {
			Log.d("EpubBookGalleryFragment", "Starting the cloud registration nagging dialog");
			// Only a pending password reset opens the dialog, at its second step. Otherwise no
			// dialog is started.
			if (CloudPrefs.hasPendingPasswordReset(preferences)) {
				Intent loginIntent = new Intent(i().getBaseContext(), CloudSubmitActivity.class);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				loginIntent.putExtra("action", CloudSubmitActivity.CloudRegisterAction.CLOUD_RESET_PASSWORD2);
	        	a(loginIntent);
			}
		}
    }

    /**
     * Every call reloads the books from scratch.
     */
    @Override
	public void s() {
		super.s();
		reloadBooks();
	}

    /**
     * The adapter is detached and the cloud session released before super.u() runs.
     */
    @Override
    public void u() {
    	setGalleryAdapter((android.support.v7.widget.cs)null);
    	CloudSessionManager.getInstance(i().getApplicationContext()).release();
    	super.u();
    }
}
