/*
 * Shows one book's bookmarks in a BookmarkListFragment and handles the delete and edit icons on
 * each row. onCreate reads the int extra "epub", hands it to the fragment as an argument, puts the
 * fragment into the R.id.bookmarks container and stores 1 under "readactivity.TOCvsBookmarkMemory"
 * in the shared preferences. Both icon handlers find the row's id and note TextViews through the
 * clicked icon's parent, so each icon must sit in the same ViewGroup as those views. onStart and
 * onStop send a screen view and a Start or Stop event to the tracker that onCreate sets.
 */
package com.sysalin.epub.epubreader;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BookmarkDisplayActivity extends android.support.v4.app.FragmentActivity {

    com.google.android.gms.analytics.Tracker tracker;
    SharedPreferences preferences;
    BookmarkListFragment bookmarkFragment;

    /**
     * The dialog is built with setCancelable(false), so back or an outside touch cannot close it
     * and one of the two buttons must be chosen. Any deletion is left to
     * BookmarkDisplayDeleteListener, which receives this row's id TextView.
     */
    public void onClickDeleteIcon(View view) {
        TextView idTextView = (TextView)((ViewGroup) view.getParent()).findViewById(R.id._id);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.deleting_bookmark).setCancelable(false)
                .setPositiveButton(R.string.yes_delete_bookmark, new BookmarkDisplayDeleteListener(this, idTextView))
                .setNegativeButton(R.string.no_delete_bookmark, new BookmarkDisplayCancelListener(this));
        AlertDialog deleteBookmarkAlert = alertDialogBuilder.create();
        deleteBookmarkAlert.show();
    }

    /**
     * Passes the row's id and current note text as String extras under "_id" and "notes", the keys
     * BookmarkEntryEditActivity reads back.
     */
    public void onClickEditIcon(View view) {
        ViewGroup viewGroup = (ViewGroup)view.getParent();

        TextView idTextView = (TextView)viewGroup.findViewById(R.id._id);
        TextView bookmarkNotesTextView = (TextView)viewGroup.findViewById(R.id.bookmark);
        Intent intent = new Intent(getBaseContext(), BookmarkEntryEditActivity.class);
        intent.putExtra("_id", idTextView.getText().toString());
        intent.putExtra("notes", bookmarkNotesTextView.getText().toString());
        Log.d("BookmarkDisplayActivity", "Going to start BookmarkEntryEditActivity, with _id=" + idTextView.getText());
        startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d("BookmarkDisplayActivity", "BookmarkDisplayActivity.onCreate before setting content to R.layout.activity_bookmarks_display");
        setContentView(R.layout.activity_bookmarks_display);
        
        EpubReaderApplication application = (EpubReaderApplication)getApplication();
        // The tracker is assigned before the extras check, so onStart can still send its hits when
        // finish() runs below.
        this.tracker = application.getTracker();
        this.preferences = application.getPreferences();

        ActionBar actionBar = getActionBar();

    	// The title is set and shown only when this resource boolean is true; otherwise the action
    	// bar hides it.
    	if (getResources().getBoolean(R.bool.action_bar_set_display_show_title_enabled)) {
    		actionBar.setTitle(R.string.bookmarks);
    		actionBar.setDisplayShowTitleEnabled(true);
    	} else {
    		actionBar.setDisplayShowTitleEnabled(false);
    	}

        // allow navigation to work as expected...
        actionBar.setDisplayHomeAsUpEnabled(true);


        // check for extras in Intent
        Bundle extras = getIntent().getExtras();
        // With no extras there is no book to list, so the activity closes without adding a
        // fragment.
        if (extras == null) {
            finish();
        } else {
        	// If the extras exist but lack "epub", getInt returns 0, and that 0 is passed to the
        	// fragment.
        	int epub = extras.getInt("epub");

            // add fragment programmatically
            Bundle arguments = new Bundle();
            arguments.putInt("epub", epub);
            bookmarkFragment = new BookmarkListFragment();
            bookmarkFragment.setArguments(arguments);
            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace: after recreation the list that the fragment manager restored gives way.
            transaction.replace(R.id.bookmarks, bookmarkFragment);
            transaction.commit();
            SharedPreferences.Editor editor = preferences.edit();
            // commit() writes the value to storage synchronously before it returns, unlike
            // apply().
            editor.putInt("readactivity.TOCvsBookmarkMemory", 1);
            editor.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        tracker.setScreenName("Activity~BookmarkDisplayActivity");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").setAction("Start").setLabel("Activity~BookmarkDisplayActivity").build());
    }

    @Override
    protected void onStop() {
        super.onStop();
        tracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").setAction("Stop").setLabel("Activity~BookmarkDisplayActivity").build());
    }


}
