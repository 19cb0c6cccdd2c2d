/*
 * Lists the group names from CloudSessionManager in a dialog-sized window and lets the user add
 * and delete groups. Each add or delete first calls the database and then swaps a newly queried
 * cursor into the adapter, so the list always shows the result of the last call. onCreate sizes
 * the root view as a percentage of the screen and finishes at once when the intent has no extras.
 * onStart and onStop send a screen view and a Start or Stop analytics event.
 */
package com.sysalin.epub.epubreader;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

public class GroupNamesDialogActivity extends Activity {

	/**
	 * Taken from the launching intent's "epubDcIdentifier" extra in onCreate.
	 */
	String epubDcIdentifier;
	CloudSessionManager database;
	private CursorAdapter adapter;
	com.google.android.gms.analytics.Tracker tracker;
	
	/**
	 * Handles the user's click on the "Add New Group Name" button
	 * @param v
	 */
	public void onClickAddIcon(View v) {
		EditText edtView = (EditText)findViewById(R.id.editTextNewGroupName);
		String newGroupName = edtView.getText().toString();
		// Empty text is only logged, but the list is still reloaded below.
		if(newGroupName.length() > 0) {
			// The result of the add is reported to GroupNameAddListener; the list is reloaded
			// right after this call.
			database.addGroupName(newGroupName,
					new GroupNameAddListener(this));
			Log.d("GroupNamesDialogActiv", 
					"Added a new group name: " + newGroupName);
			// clear the "New group name" edit field
			edtView.setText("");
			// simulate the soft keyboard's Next action
			edtView.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		}
		else {
			Log.d("GroupNamesDialogActiv", "Tried to add an empty group name");
		}
		// changeCursor replaces the adapter's cursor and closes the old one, so no stale cursor is
		// left open.
		adapter.changeCursor(database.getGroupNames());
		adapter.notifyDataSetChanged();
	}
	
	public void onClickDeleteIcon(View v) {
		// The lookup climbs from the icon to its parent and then to that view's parent, which is
		// where the row's _id text view is found.
		ViewParent vg = v.getParent();
		ViewGroup wrapperVg = (ViewGroup)vg.getParent();
		TextView txtView = (TextView)wrapperVg.findViewById(R.id._id);
		// A row whose _id text is not an integer makes parseInt throw NumberFormatException.
		int groupId = Integer.parseInt(txtView.getText().toString());
		
		try {
			database.deleteGroup(groupId);
		} catch (EpubSQLException e) {
			Log.d("GroupNamesDialogActiv", 
					"An attempt to delete EPUB group " + groupId + " has failed");
			e.printStackTrace();
		}
		adapter.changeCursor(database.getGroupNames());
		adapter.notifyDataSetChanged();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupnames);
        EpubReaderApplication view_app = (EpubReaderApplication)this.getApplication();
        this.tracker = view_app.getTracker();
		View outermostView = findViewById(R.id.groupnamesLayout);
		// The percentage resource is an integer, so dividing by 100.0f keeps the fraction; for
		// example, 80 becomes 0.8f, whereas integer division would give 0.
		int targetWidth = DisplayUtils.percentOfWidth(this, 
		    		getBaseContext().
					getResources().
					getInteger(R.integer.ebook_details_dialog_width_percentage) / 100.0f);
		int targetHeight = DisplayUtils.percentOfHeight(this,
	    		getBaseContext().
	    		getResources().
				getInteger(R.integer.ebook_details_dialog_height_percentage) / 100.0f);
		outermostView.setMinimumWidth(targetWidth);
		outermostView.setMinimumHeight(targetHeight);
		// A touch outside the window finishes the activity.
		this.setFinishOnTouchOutside(true);
		this.database = CloudSessionManager.getInstance(getApplicationContext());
		Bundle inputParameters = this.getIntent().getExtras();
		// finish() does not return, but with no extras this branch skips the list setup, so the
		// adapter stays null.
		if(inputParameters == null)
		{
			this.finish();
		}
		else {
			this.epubDcIdentifier = inputParameters.getString("epubDcIdentifier");
			Cursor cursor = this.database.getGroupNames();
			ListView view = (ListView)this.findViewById(R.id.listView);
			// The adapter is built on the application context and is given a
			// GroupNamesChangeListener bound to this activity.
			this.adapter = new GroupNamesAdapter(this.getApplicationContext(), cursor, 0, 
											new GroupNamesChangeListener(this));
			view.setAdapter(this.adapter);
			view.setOnItemClickListener(new GroupNameItemClickListener(this));
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.groupnamesdialog, menu);
		return true;
	}
	
   @Override
    protected void onStart() {
	      super.onStart();
	      // The screen name is set before the hits are sent, so they are attributed to this
	      // screen.
	      this.tracker.setScreenName("Activity~GroupNamesDialogActivity");
	      this.tracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
	      this.tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
	         .setCategory("Activity")   // category for the event
	         .setAction("Start")      // event name
	         .setLabel("Activity~GroupNamesDialogActivity")    // label
	         .build());
    }

    @Override
    protected void onStop() {
       super.onStop();
       // The same label is used as in onStart, so Start and Stop events pair up.
       this.tracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
	      this.tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
	         .setCategory("Activity")   // category for the event
	         .setAction("Stop")      // event name
	         .setLabel("Activity~GroupNamesDialogActivity")    // label
	         .build());
    }
}
