/*
 * Lists the bookmarks of one epub, identified by the "epub" extra, in a BookmarkListFragment, and
 * handles the edit and delete icons of its rows. Each handler finds the bookmark's _id and text in
 * the TextViews next to the tapped icon. Edit opens BookmarkEntryEditActivity with those values.
 * Delete asks for confirmation, reads the record, removes it locally, starts a cloud delete using
 * the record's dcIdentifier and uuid, and reloads the list. Opening the screen also stores in
 * prefs that bookmarks, not the table of contents, were shown last, and onStart and onStop each
 * send analytics hits.
 */
package com.sysalin.library.bookmark;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.cloud1.CloudAnnotDeleteTask;

public class BookmarkDisplayActivity extends FragmentActivity {

    /**
     * Set in onCreate: prefs is used by the delete handler, tracker by onStart and onStop, and
     * listFragment is reloaded after each delete.
     */
    SharedPreferences prefs;
    BookmarkListFragment listFragment;
    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("BookmarkDisplayActivity", "BookmarkDisplayActivity.onCreate " +
          "before setting content to R.layout.activity_bookmarks_display");

        setContentView(R.layout.activity_bookmarks_display);

        EpubReaderApplication application = (EpubReaderApplication) getApplication();
        tracker = application.getTracker();
        prefs = application.getDefaultPreferences();

        final ActionBar actionBar = getActionBar();

        // A boolean resource decides whether the title is shown, so different configurations can
        // differ without code changes.
        if (getResources().getBoolean(R.bool.action_bar_set_display_show_title_enabled)) {
            actionBar.setTitle(R.string.bookmarks);
            actionBar.setDisplayShowTitleEnabled(true);
        } else {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        // Without extras there is no epub to show, so the activity closes and listFragment stays
        // null.
        if (bundle == null) {
            finish();
        } else {
            // getInt returns 0 when the "epub" key is missing.
            int epub = bundle.getInt("epub");
            Bundle args = new Bundle();
            args.putInt("epub", epub);
            listFragment = new BookmarkListFragment();
            listFragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace: after recreation the list that the fragment manager restored gives way.
            transaction.replace(R.id.bookmarks, listFragment);
            transaction.commit();
            // Written each time onCreate runs with extras, recreation included; commit() writes
            // synchronously on the calling thread.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("readactivity.TOCvsBookmarkMemory", 1);  // 1==bookmarks memory
            editor.commit();
        }
    }

    /**
     * The screen name stays set on the tracker, so the screen view and the event sent here carry
     * it.
     */
    protected void onStart() {
        super.onStart();
        tracker.setScreenName("Activity~BookmarkDisplayActivity");
        // Send a screen view.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory("Activity")
                .setAction("Start")
                .setLabel("Activity~BookmarkDisplayActivity")
                .build());

    }

    protected void onStop() {
        super.onStop();
        // This screen view goes out under whatever screen name the tracker holds at that moment.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory("Activity")
                .setAction("Stop")
                .setLabel("Activity~BookmarkDisplayActivity")
                .build());
    }


    /**
     * The icon's direct parent must hold both the _id and the bookmark TextViews; their texts
     * travel to the editor as strings.
     */
    public void onClickEditIcon(View v) {
        ViewGroup parent = (ViewGroup) v.getParent();
        final TextView bookmarkIdTextView = (TextView) parent.findViewById(R.id._id);
        TextView bookmarkTextView = (TextView) parent.findViewById(R.id.bookmark);

        Intent entryEditIntent = new Intent(this.getBaseContext(), BookmarkEntryEditActivity.class);
        entryEditIntent.putExtra("_id", bookmarkIdTextView.getText().toString());
        entryEditIntent.putExtra("notes", bookmarkTextView.getText().toString());
        Log.d("BookmarkDisplayActivity", "Going to start BookmarkEntryEditActivity, with _id="+bookmarkIdTextView.getText());
        startActivity(entryEditIntent);
    }

    /**
     * Only the _id TextView is needed; it is final so the confirm listener can read it later.
     */
    public void onClickDeleteIcon(View v) {
        ViewGroup parent = (ViewGroup) v.getParent();
        final TextView bookmarkIdTextView = (TextView) parent.findViewById(R.id._id);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) keeps the back key and outside taps from closing the dialog, so
        // only Yes or No ends it.
        builder.setMessage(R.string.deleting_bookmark)
                .setCancelable(false)
                .setPositiveButton(R.string.yes_delete_bookmark, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d("BookmarkDisplayActivity", "Going to delete bookmark " + bookmarkIdTextView.getText());
                        dialog.dismiss();
                        try {
                            BookmarksDatabase bookmarksDatabase = BookmarksDatabase.getInstance(getBaseContext());
                            // The record is read before the delete because its dcIdentifier and
                            // uuid are still needed for the cloud delete once the local row is
                            // gone.
                            BookmarksDatabase.BookmarkRecord bookmarkRecord = bookmarksDatabase.getBookmarkById(Integer.parseInt(
                                    bookmarkIdTextView.getText().toString()));

                            bookmarksDatabase.deleteBookmarkById(bookmarkIdTextView.getText().toString());
                            // The cloud delete starts only after the local delete returns without
                            // throwing.
                            CloudAnnotDeleteTask cloudDeleteMarkTask = new CloudAnnotDeleteTask();
                            cloudDeleteMarkTask.execute(new CloudAnnotDeleteTask.DeleteMarkParams(
                                    BookmarkDisplayActivity.this,
                                    prefs,
                                    bookmarkRecord.dcIdentifier,
                                    bookmarkRecord.uuid
                            ));
                        } catch (BookmarksDatabase.BookmarksSQLException exception) {
                            // A database failure shows its exception text in a new dialog, and any
                            // step after the failing call is skipped.
                            AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkDisplayActivity.this);
                            builder.setTitle(R.string.bookmarks_error_internal_db_error)
                                    .setMessage(exception.toString());
                            AlertDialog errorDialog = builder.create();
                            errorDialog.show();
                        }

                        // Runs whether or not the delete succeeded, so the list always reflects
                        // the database.
                        listFragment.reloadBookmarks();
                    }
                })
                .setNegativeButton(R.string.no_delete_bookmark, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No: the dialog closes and nothing is deleted.
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
