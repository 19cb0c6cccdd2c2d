/*
 * Shows the bookmarks for one page position in a BookmarkPageFragment, inside a container sized
 * like a dialog. It keeps the row delete and edit handlers of the list screen but uses its own
 * listener classes. onCreate sets the container's minimum width from a percentage resource. Only
 * on first creation does it build the fragment from the intent's "dcidentifier", "spine", "page"
 * and "pages" extras. onPause saves the shared preferences through CloudPrefs before pausing, and
 * onStart and onStop send tracker hits.
 */
package com.sysalin.epub.epubreader;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BookmarkDisplayPageActivity extends android.support.v4.app.FragmentActivity {

    com.google.android.gms.analytics.Tracker tracker;
    SharedPreferences preferences;
    BookmarkPageFragment pageFragment;

    /**
     * The row's id TextView goes to BookmarkDisplayPageDeleteListener. The dialog cannot be
     * cancelled, so only its yes or no button closes it.
     */
    public void onClickDeleteIcon(View view) {
        TextView idTextView = (TextView)((ViewGroup) view.getParent()).findViewById(R.id._id);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.deleting_bookmark).setCancelable(false)
                .setPositiveButton(R.string.yes_delete_bookmark, new BookmarkDisplayPageDeleteListener(this, idTextView))
                .setNegativeButton(R.string.no_delete_bookmark, new BookmarkDisplayPageCancelListener(this));
        AlertDialog deleteBookmarkAlert = alertDialogBuilder.create();
        deleteBookmarkAlert.show();
    }

    /**
     * Sends the same "_id" and "notes" String extras as the list screen's edit handler, so both
     * screens open the same editor.
     */
    public void onClickEditIcon(View view) {
        ViewGroup viewGroup = (ViewGroup)view.getParent();

        TextView idTextView = (TextView)viewGroup.findViewById(R.id._id);
        TextView bookmarkNotesTextView = (TextView)viewGroup.findViewById(R.id.bookmark);
        Intent intent = new Intent(getBaseContext(), BookmarkEntryEditActivity.class);
        intent.putExtra("_id", idTextView.getText().toString());
        intent.putExtra("notes", bookmarkNotesTextView.getText().toString());
        Log.d("BookmarkDispPageActiv", "Going to start BookmarkEntryEditActivity, with _id=" + idTextView.getText());
        startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.d("BookmarkDispPageActiv", "BookmarkDisplayPageActivity.onCreate before setting content to R.layout.activity_bookmarks_display");
        setContentView(R.layout.activity_bookmarks_display);
        
        EpubReaderApplication application = (EpubReaderApplication)getApplication();
        this.tracker = application.getTracker();
        this.preferences = application.getPreferences();

        // change dimensions based on screen properties
        int dialogWidth = ScreenUtils.fractionOfScreenWidth(this, (float)getBaseContext().getResources().getInteger(R.integer.ebook_details_dialog_width_percentage) / 100);
        Log.d("BookmarkDispPageActiv", "SCREENDIMS minimum width: " + dialogWidth);
        // The cast to float before dividing by 100 keeps the fraction: a resource value of 80
        // gives 0.8f, while integer division would give 0. The result is only a minimum, so the
        // container may still grow wider.
        View fragmentContainerView = findViewById(R.id.bookmarks);
        fragmentContainerView.setMinimumWidth(dialogWidth);
        
        // create pageFragment and put it in the UI... if we are being restored
        // from previous state, there is nothing to do
        if (bundle == null) {
        	
            // we'll pass in required parameters to the fragment as a Bundle,
            // and then alter the fragment accordingly
        	Bundle arguments = new Bundle();
        	// getStringExtra returns null when the key is absent, and that null is stored in the
        	// arguments as is.
        	arguments.putString("dcidentifier", getIntent().getStringExtra("dcidentifier"));
        	// Int extras that are missing fall back to -1, and the fragment receives that -1
        	// unchanged.
        	arguments.putInt("spine", getIntent().getIntExtra("spine", -1));
        	arguments.putInt("page", getIntent().getIntExtra("page", -1));
        	arguments.putInt("pages", getIntent().getIntExtra("pages", -1));

            // create an instance of the pageFragment we created above
        	this.pageFragment = new BookmarkPageFragment();
        	this.pageFragment.setArguments(arguments);

            // add pageFragment to the bookmarks container
            getSupportFragmentManager().beginTransaction().add(R.id.bookmarks, pageFragment).commit();
        }

    }

    @Override
    protected void onPause() {
        // The preferences go to CloudPrefs.store on every pause, before super.onPause, not only
        // when the screen is left for good.
        CloudPrefs.store(this.preferences);
        Log.d("BookmarkDispPageActiv", "executing onPause");
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        tracker.setScreenName("Activity~BookmarkDisplayPageActivity");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").setAction("Start").setLabel("Activity~BookmarkDisplayPageActivity").build());
    }

    @Override
    protected void onStop() {
        super.onStop();
        tracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").setAction("Stop").setLabel("Activity~BookmarkDisplayPageActivity").build());
    }


}
