/*
 * Shows the bookmarks of one page, given by the dcidentifier, spine, page and pages extras, in a
 * BookmarkListPageFragment sized to a share of the screen width. Edit and delete work as in the
 * per-book bookmark list: the row's _id and text come from TextViews next to the tapped icon, and
 * delete confirms, removes the local record and starts a cloud delete with the record's
 * dcIdentifier and uuid. Once a delete leaves no bookmarks on the page, the activity finishes
 * itself. Each pause stores a skip-reload timestamp in prefs, and onStart and onStop send
 * analytics hits.
 */
package com.sysalin.library.bookmark;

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
import com.sysalin.epub.epubreader.StaticUIFunctions;
import com.sysalin.library.cloud1.CloudAnnotDeleteTask;
import com.sysalin.library.cloud1.CloudStaticFunctions;

public class BookmarkDisplayPageActivity extends FragmentActivity {

    /**
     * Set in onCreate; pageFragment must point to the attached fragment because the delete handler
     * reloads it and reads back the remaining count.
     */
    SharedPreferences prefs;
    BookmarkListPageFragment pageFragment;
    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("BookmarkDispPageActiv", "BookmarkDisplayPageActivity.onCreate " +
                "before setting content to R.layout.activity_bookmarks_display");

        setContentView(R.layout.activity_bookmarks_display);

        EpubReaderApplication application = (EpubReaderApplication) getApplication();
        tracker = application.getTracker();
        prefs = application.getDefaultPreferences();

        // The width resource is an integer percentage, so 80 becomes 0.8 and on a 1080 px wide
        // screen sets a minimum width of 864 px.
        final View view = findViewById(R.id.bookmarks);
        final float lengthPercentage = getBaseContext().getResources()
                .getInteger(R.integer.ebook_details_dialog_width_percentage) / 100.0f;
        final int width = StaticUIFunctions.widthForPercent(this, lengthPercentage);
        Log.d("BookmarkDispPageActiv", "SCREENDIMS minimum width: " + width);
        view.setMinimumWidth(width);

        // Only on first creation is a new fragment added; after recreation the fragment manager
        // has already restored it, and adding another would stack a second list.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // Missing extras give null for dcidentifier and -1 for spine, page and pages.
            String dcidentifier = getIntent().getStringExtra("dcidentifier");
            args.putString("dcidentifier", dcidentifier);
            int spine =  getIntent().getIntExtra("spine", -1);
            int page = getIntent().getIntExtra("page", -1);
            int pages = getIntent().getIntExtra("pages", -1);
            args.putInt("spine", spine);
            args.putInt("page", page);
            args.putInt("pages", pages);
            pageFragment = new BookmarkListPageFragment();
            pageFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.bookmarks, pageFragment);
            transaction.commit();
        } else {
            // Recovers the restored fragment so that the delete handler works after a rotation.
            pageFragment = (BookmarkListPageFragment) getSupportFragmentManager().findFragmentById(R.id.bookmarks);
        }
    }

    protected void onStart() {
        super.onStart();
        tracker.setScreenName("Activity~BookmarkDisplayPageActivity");
        // Send a screen view.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory("Activity")
                .setAction("Start")
                .setLabel("Activity~BookmarkDisplayPageActivity")
                .build());

    }

    /**
     * The timestamp is stored before the framework's own pause handling, on every pause, including
     * when the activity finishes.
     */
    protected void onPause() {
        CloudStaticFunctions.setSkipEpubReloadTimestamp(prefs);
        Log.d("BookmarkDispPageActiv", "executing onPause");
        super.onPause();
    }



    protected void onStop() {
        super.onStop();
        // This screen view uses the screen name set in onStart, which the tracker still holds.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory("Activity")
                .setAction("Stop")
                .setLabel("Activity~BookmarkDisplayPageActivity")
                .build());
    }


    /**
     * The icon's direct parent must hold both the _id and the bookmark TextViews; their texts
     * reach the editor as strings.
     */
    public void onClickEditIcon(View v) {
        ViewGroup parent = (ViewGroup) v.getParent();
        final TextView bookmarkIdTextView = (TextView) parent.findViewById(R.id._id);
        TextView bookmarkTextView = (TextView) parent.findViewById(R.id.bookmark);

        Intent entryEditIntent = new Intent(this.getBaseContext(), BookmarkEntryEditActivity.class);
        entryEditIntent.putExtra("_id", bookmarkIdTextView.getText().toString());
        entryEditIntent.putExtra("notes", bookmarkTextView.getText().toString());
        Log.d("BookmarkDispPageActiv", "Going to start BookmarkEntryEditActivity, with _id="+bookmarkIdTextView.getText());
        startActivity(entryEditIntent);
    }

    public void onClickDeleteIcon(View v) {
        ViewGroup parent = (ViewGroup) v.getParent();
        final TextView bookmarkIdTextView = (TextView) parent.findViewById(R.id._id);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) makes Yes or No the only ways to close the dialog.
        builder.setMessage(R.string.deleting_bookmark)
                .setCancelable(false)
                .setPositiveButton(R.string.yes_delete_bookmark, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d("BookmarkDispPageActiv", "Going to delete bookmark " + bookmarkIdTextView.getText());
                        dialog.dismiss();
                        try {
                            BookmarksDatabase bookmarksDatabase = BookmarksDatabase.getInstance(getBaseContext());
                            // The record is read first because its dcIdentifier and uuid are
                            // needed for the cloud delete after the local row is gone.
                            BookmarksDatabase.BookmarkRecord bookmarkRecord = bookmarksDatabase.getBookmarkById(Integer.parseInt(
                                    bookmarkIdTextView.getText().toString()));

                            bookmarksDatabase.deleteBookmarkById(bookmarkIdTextView.getText().toString());
                            // The cloud delete starts only when the local delete returns without
                            // throwing.
                            CloudAnnotDeleteTask cloudDeleteMarkTask = new CloudAnnotDeleteTask();
                            cloudDeleteMarkTask.execute(new CloudAnnotDeleteTask.DeleteMarkParams(
                                    BookmarkDisplayPageActivity.this,
                                    prefs,
                                    bookmarkRecord.dcIdentifier,
                                    bookmarkRecord.uuid
                            ));
                        } catch (BookmarksDatabase.BookmarksSQLException exception) {
                            // On a database failure the exception text is shown and the remaining
                            // steps in the try block are skipped.
                            AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkDisplayPageActivity.this);
                            builder.setTitle(R.string.bookmarks_error_internal_db_error)
                                    .setMessage(exception.toString());
                            AlertDialog errorDialog = builder.create();
                            errorDialog.show();
                        }

                        // reloadBookmarks returns the number of bookmarks left: with 2 before a
                        // delete it returns 1 and the list stays open; with 1 it returns 0 and the
                        // empty page list closes.
                        int remainingBookmarks = pageFragment.reloadBookmarks();
                        if (remainingBookmarks == 0) {
                            finish();
                        }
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
