/*
 * Reuses the bookmark entry layout to edit the note of an existing bookmark. onCreate sizes the
 * container like a dialog and reads the "_id" and "notes" String extras sent by the display
 * screens' edit handlers. It then shows the notes in the EditText and hands saving to
 * BookmarkEntryEditDismissListener along with the shared preferences. onStart and onStop report
 * the screen to the tracker.
 */
package com.sysalin.epub.epubreader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

public class BookmarkEntryEditActivity extends Activity {

    /**
     * Kept as the String sent in the intent; it is not parsed to a number here.
     */
    String bookmarkId;
    String notes;
    com.google.android.gms.analytics.Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_entry);

        EpubReaderApplication application = (EpubReaderApplication)getApplication();
        this.tracker = application.getTracker();
        SharedPreferences preferences = application.getPreferences();

        // set dimensions...
        View containerView = findViewById(R.id.activity_bookmark_entry_container);
        int dialogWidth = ScreenUtils.fractionOfScreenWidth(this, (float)getBaseContext().getResources().getInteger(R.integer.ebook_details_dialog_width_percentage) / 100);
        Log.d("BookmarkEntryEditActiv", "SCREENDIMS minimum width: " + dialogWidth);
        containerView.setMinimumWidth(dialogWidth);

        Bundle extras = getIntent().getExtras();
        // With no extras there is no bookmark to edit, so the activity closes and bookmarkId and
        // notes stay null.
        if (extras == null) {
            finish();
        } else {
            // An absent key makes getString return null, which is stored as is.
            this.bookmarkId = extras.getString("_id");
            this.notes = extras.getString("notes");

            EditText editText = (EditText)findViewById(R.id.editText);
            editText.setText(this.notes);

            View dismissButton = findViewById(R.id.dismiss_button);
            // Saving is not done here; the dismiss listener receives this activity, with its
            // bookmarkId and notes fields, together with the preferences.
            dismissButton.setOnClickListener(new BookmarkEntryEditDismissListener(this, preferences));

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bookmark_entry, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        tracker.setScreenName("Activity~BookmarkEntryEditActivity");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").setAction("Start").setLabel("Activity~BookmarkEntryEditActivity").build());
    }

    @Override
    protected void onStop() {
        super.onStop();
        tracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").setAction("Stop").setLabel("Activity~BookmarkEntryEditActivity").build());
    }
}
