/*
 * Dialog-style screen for creating a bookmark with a note. onCreate reads the book identifier,
 * location id, range string, spine item id and starting text from the intent extras and pre-fills
 * the editor. When the dismiss button is tapped, the bookmark's UUID is derived from the book,
 * location and range via UuidHasher. The bookmark is then inserted into BookmarksDatabase, read
 * back by its new id, and passed to CloudAnnotUpdateTask for upload. onStart and onStop report
 * screen views and start/stop events to the analytics tracker.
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

public class BookmarkEntryActivity extends Activity {

	// Google analytics
	Tracker tracker;

	private String dcIdentifier;
	private String locationId;
	private String rangyRange;
	private int spineItemId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		// The resource integer is a percentage turned into a fraction (for example, 80 becomes
		// 0.8) before StaticUIFunctions.widthForPercent converts it to a width.
		int minimumWidth = StaticUIFunctions.widthForPercent(this,
				minimumWidthPercent);
		Log.d("BookmarkEntryActivity", "SCREENDIMS minimum width: "
				+ minimumWidth);
		// A minimum width stops the popup from shrinking to the width of its short content.
		container.setMinimumWidth(minimumWidth);

		Bundle bundle = getIntent().getExtras();
		// Without extras the click listener is never set up and the activity closes right away,
		// although the layout has already been set.
		if (bundle == null) {
			finish();
		} else {

			dcIdentifier = bundle.getString("dcIdentifier");
			locationId = bundle.getString("locid");
			rangyRange = bundle.getString("rangy");
			spineItemId = bundle.getInt("spineItemId");

			String defaultText = bundle.getString("defaultText");
			String selectedText = bundle.getString("selectedText");

			// Set up buttons in dialog
			View dismissButton = findViewById(R.id.dismiss_button);
			dismissButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The UUID is computed at tap time from the three stored fields, so the same
					// book, location and range always give the same input to the hasher.
					String UUID = UuidHasher.hashUuid(
							BookmarkEntryActivity.this, dcIdentifier,
							locationId, rangyRange);

					EditText editText = (EditText) findViewById(R.id.editText);
					String notes = editText.getText().toString();

					try {
						// insertBookmark returns the new row's int id, which is needed right after
						// to fetch the stored record.
						int bookmarkId = BookmarksDatabase.getInstance(
								getBaseContext()).insertBookmark(UUID,
								dcIdentifier, locationId, rangyRange,
								spineItemId, notes, null);

						// Sync new bookmark to cloud
						BookmarksDatabase.BookmarkRecord bm = BookmarksDatabase.getInstance(
								getBaseContext()).getBookmarkById(bookmarkId);
						// The cloud task takes a list, so the single freshly stored record is
						// wrapped in a one-element list.
						List<BookmarksDatabase.BookmarkRecord> listOfBookmarks = new ArrayList<BookmarksDatabase.BookmarkRecord>(
								1);
						listOfBookmarks.add(bm);
						new CloudAnnotUpdateTask()
								.execute(new CloudAnnotUpdateParams(
										getBaseContext(), sharedPref,
										listOfBookmarks));

					} catch (BookmarksDatabase.BookmarksSQLException e) {
						Log.d("BookmarkEntryActivity", "Failed to add bookmark \""
								+ notes + "\"");
						e.printStackTrace();
					}

					// finish() sits outside the try, so the dialog closes even when the insert
					// throws BookmarksSQLException; the typed note then survives only in the log
					// line.
					finish();
				}
			});

			// Set default text of edit text
			EditText editText = (EditText) findViewById(R.id.editText);

			String fullText;
			// With defaultText "Note" and selectedText "abc", the editor shows "Note\n\nabc": the
			// default text, a blank line, then the selection.
			if (selectedText != null) {
				fullText = defaultText + "\n\n" + selectedText;
			} else {
				fullText = defaultText + "";
			}
			editText.setText(fullText);
			// The cursor is placed right after the default text (offset 4 in the example above),
			// so typing goes before the quoted selection.
			editText.setSelection(defaultText.length());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		tracker.setScreenName("Activity~BookmarkEntryActivity");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Send own event
		tracker.send(new HitBuilders.EventBuilder().setCategory("Activity").setAction("Start")
				.setLabel("Activity~BookmarkEntryActivity").build());

	}

	@Override
	protected void onStop() {
		super.onStop();
		// No screen name is set here, so this hit relies on the name set in onStart still being on
		// the tracker.
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Send own event
		tracker.send(new HitBuilders.EventBuilder().setCategory("Activity").setAction("Stop")
				.setLabel("Activity~BookmarkEntryActivity").build());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bookmark_entry, menu);
		return true;
	}

}
