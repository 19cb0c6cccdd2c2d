/*
 * Dialog-style screen for editing the note of an existing bookmark, reusing the create screen's
 * layout. onCreate takes the bookmark id and the current notes from the extras and shows the notes
 * in the editor. Tapping the dismiss button updates the notes by id, reads the record back and
 * hands it to CloudAnnotUpdateTask for upload. The screen then closes, as it does for
 * BookmarkEntryActivity.
 */
package com.sysalin.library.bookmark;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.R;
import com.sysalin.epub.epubreader.StaticUIFunctions;
import com.sysalin.library.cloud1.CloudAnnotUpdateTask;
import com.sysalin.library.cloud1.CloudAnnotUpdateTask.CloudAnnotUpdateParams;

import java.util.ArrayList;
import java.util.List;

public class BookmarkEntryEditActivity extends Activity {

	// Google analytics
	Tracker tracker;

	private String bookmarkId;
	private String notes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the same layout as BookmarkEntryActivity, so the editText and dismiss_button ids
		// here are the ones shared with that screen.
		setContentView(R.layout.activity_bookmark_entry);

		// Google analytics
		EpubReaderApplication application = (EpubReaderApplication) getApplication();
		tracker = application.getTracker();

		final SharedPreferences sharedPref = application
				.getDefaultPreferences();

		View container = findViewById(R.id.activity_bookmark_entry_container);

		// Set the minimum width for the popup window
		float minimumWidthPercent = (getBaseContext().getResources().getInteger(
				R.integer.ebook_details_dialog_width_percentage) / 100f);
		int minimumWidth = StaticUIFunctions.widthForPercent(this,
				minimumWidthPercent);
		Log.d("BookmarkEntryEditActiv", "SCREENDIMS minimum width: "
				+ minimumWidth);
		container.setMinimumWidth(minimumWidth);

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			finish();
		} else {

			// The id arrives as a String and must hold a decimal integer, because it is later
			// parsed with Integer.parseInt for the lookup.
			bookmarkId = bundle.getString("_id");
			notes = bundle.getString("notes");

			EditText editText = (EditText) findViewById(R.id.editText);
			editText.setText(notes);

			// Set up buttons in dialog
			View dismissButton = findViewById(R.id.dismiss_button);
			dismissButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					EditText editText = (EditText) findViewById(R.id.editText);
					// The notes field is overwritten with the edited text, so the failure log
					// below reports what the user typed rather than the original notes.
					notes = editText.getText().toString();

					try {
						BookmarksDatabase db = BookmarksDatabase
								.getInstance(getBaseContext());
						// The update runs before the read-back so the record sent to the cloud
						// already carries the new notes.
						db.updateBookmarkNotesById(bookmarkId, notes);

						// Sync edited bookmark to cloud
						BookmarksDatabase.BookmarkRecord bm = db.getBookmarkById(Integer
								.parseInt(bookmarkId));
						List<BookmarksDatabase.BookmarkRecord> listOfBookmarks = new ArrayList<BookmarksDatabase.BookmarkRecord>(
								1);
						listOfBookmarks.add(bm);
						new CloudAnnotUpdateTask()
								.execute(new CloudAnnotUpdateParams(
										getBaseContext(), sharedPref,
										listOfBookmarks));

					} catch (BookmarksDatabase.BookmarksSQLException e) {
						Log.d("BookmarkEntryEditActiv",
								"Failed to edit bookmark _id=" + bookmarkId
										+ ", notes=\"" + notes + "\"");
						e.printStackTrace();
					}

					// This runs after both success and BookmarksSQLException, so the dialog always
					// closes after those two outcomes.
					finish();
				}
			});

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		tracker.setScreenName("Activity~BookmarkEntryEditActivity");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Send own event
		tracker.send(new HitBuilders.EventBuilder().setCategory("Activity").setAction("Start")
				.setLabel("Activity~BookmarkEntryEditActivity").build());

	}

	@Override
	protected void onStop() {
		super.onStop();
		// This hit reuses the screen name left on the tracker by onStart.
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Send own event
		tracker.send(new HitBuilders.EventBuilder().setCategory("Activity").setAction("Stop")
				.setLabel("Activity~BookmarkEntryEditActivity").build());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bookmark_entry, menu);
		return true;
	}

}
