/*
 * Shows the book list in a two-pane layout and reports the chosen book to the hosting activity
 * through ItemSelectionListener, which that activity must implement or onAttach throws. The
 * callbacks field points at the activity only between onAttach and onDetach and falls back to a
 * shared default listener otherwise. activatedPosition tracks the checked row: onSaveInstanceState
 * writes it under "activated_position" and onViewCreated checks it again through selectItem. After
 * each refreshList the first row is checked and the listener receives a query string, or null when
 * the list is empty.
 */
package com.sysalin.epub.epubreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class EpubBookListFragmentTwoPane extends EpubBookListFragment {
	
	/**
	 * One static instance, shared by every fragment of this class, stands in for the activity
	 * while none is attached.
	 */
	private static ItemSelectionListener defaultCallbacks = new NoOpSelectionCallbacks();

    /**
     * Swapped for the activity in onAttach and back to the default in onDetach, so it never holds
     * null.
     */
    private ItemSelectionListener callbacks = defaultCallbacks;
    
    /**
     * Adapter position of the checked row, or INVALID_POSITION when no row is checked.
     */
    private int activatedPosition = ListView.INVALID_POSITION;

    public EpubBookListFragmentTwoPane() {
		Log.d("EpubBookListFragmentTwoPane", "constructing EpubBookListFragmentTwoPane");
	}
    
    /**
     * The position is an adapter position, whose item id is the book's _id, so the row need not be
     * laid out.
     */
    private void selectItem(int position) {
        // With INVALID_POSITION the previously checked row is unchecked and the listener is not
        // called.
        if (position == ListView.INVALID_POSITION) {
            getListView().
            	setItemChecked(activatedPosition, false);
        } else {
            getListView().
            	setItemChecked(position, true);
            // The listener gets the adapter's item id as text; for example, id 7 is sent as "7".
            callbacks.onItemSelected(String.valueOf(getListView().getItemIdAtPosition(position)));
        }
        
        // Stored even when invalid, so a later onSaveInstanceState writes no key.
        activatedPosition = position;
    }

    public void loadBookList() {
    	this.refreshList();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fail early, because every later selection goes through this cast.
        if (!(activity instanceof ItemSelectionListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        Log.d("EpubBookListFragmentTwoPane", "Attaching EpubBookListFragmentTwoPane to EpubBookListActivity, callbacks should work now");
        callbacks = (ItemSelectionListener) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
        // The key is present only when a row was checked at save time, so a missing key means
        // nothing is restored.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("activated_position")) {
            selectItem(savedInstanceState.getInt("activated_position"));
        }
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // load the details for the selection into the details pane
		TextView txtView = (TextView)v.findViewById(R.id._id);
		if(txtView != null) {
	        String idString = (String)txtView.getText();
	        
	        callbacks.onItemSelected(idString);
		}
    }
    
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().
        	setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }
    
    @Override
    protected void refreshList() {
    	super.refreshList();
    	// refreshList may run while detached; in that case it only logs.
    	if(this.getActivity() != null) {
        	getListView().
    			refreshDrawableState();
        	// A non-empty list gets its first row checked, and the listener is notified as if that
        	// row had been selected.
        	if(getListView().getCount() > 0) {
        		getListView().
    				setItemChecked(0, true);

        		// simulate the selection callback for the bottom pane to update itself
				try {
					// The listener receives the query text that CloudSessionManager builds for
					// this ORDER BY clause, not a row id.
					String sql = CloudSessionManager.getInstance(getActivity().getApplicationContext()).getQuery("ORDER BY LAST_ACCESS_TIME DESC");
					callbacks.onItemSelected(sql);
				} catch (EpubSQLException e) {
					// On a database error the exception text is shown in an alert and the listener
					// is not called.
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
					dlgAlert.setTitle(R.string.epub_error_internal_db_error);
					dlgAlert.setMessage(e.toString());
					dlgAlert.create().show();
				}

        	}
        	else {
        		// With an empty list, null tells the listener that there is nothing to show.
        		callbacks.onItemSelected(null);
        	}
    	}
    	else {
    		Log.d("EpubBookListFragmentTwoPane", "refreshListView/two-pane: getActivity()==null");
    	}
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Resetting here keeps later callbacks from reaching an activity that is no longer
        // attached.
        callbacks = defaultCallbacks;
        Log.d("EpubBookListFragmentTwoPane", "Detached EpubBookListFragmentTwoPane from EpubBookListActivity, callbacks no longer work");
    }
    
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        // Only a real position is saved, which matches the containsKey check in onViewCreated.
        if (activatedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", activatedPosition);
        }
    }
}
