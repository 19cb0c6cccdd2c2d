/*
 * Shows book rows through SimpleCursorAdapter's column-to-view mapping and adds a long-click
 * action to each row's info icon. A long click finds the book id in the hidden _id text beside the
 * icon, loads that book, overwrites its recorded position, saves it, and starts a cloud bookmark
 * update with the held preferences. After that it fires the icon's normal click handler. If the
 * database step fails, an error dialog is shown and no cloud update is started.
 */
package com.sysalin.library.bookshelf;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.EpubSQLException;
import com.sysalin.epub.epubreader.R;
import com.sysalin.epub.epubreader.StaticUIFunctions;
import com.sysalin.library.cloud1.CloudBookmarkUpdateTask;

public class BookInfoCursorAdapter extends SimpleCursorAdapter implements StaticUIFunctions.CursorHolder {
    private final SharedPreferences preferences;

    public BookInfoCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, SharedPreferences preferences) {
        super(context, layout, c, from, to, flags);
        this.preferences = preferences;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @Override
    public View newView(final Context context, Cursor c, ViewGroup parent) {
        // Inflate item view through the superclass SimpleCursorAdapter
        View v = super.newView(context, c, parent);
        // The listener is attached once, when the view is created. Because it reads the id from
        // the row at click time, it stays correct after the row is rebound to another book.
        ImageView contextButton = (ImageView) v.findViewById(R.id.book_info_icon);
        if (contextButton != null) {
            contextButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String id;
                    // The _id view is looked up among the icon's parent's children, so it must be
                    // a sibling of the icon.
                    ViewGroup parent = (ViewGroup) v.getParent();
                    TextView idView = (TextView) parent.findViewById(R.id._id);
                    if (idView == null) {
                        Log.d("LongClickSimpleCurAdpBL", "did not find _id view for onLongClick list item");
                        // When there is no _id view, the database and cloud steps are skipped, but
                        // the regular click below still runs.
                        id = "???";
                    } else {
                        id = (String) idView.getText();
                        EpubDatabase epubStore = EpubDatabase.getInstance(context);
                        try {
                            EpubRecord book = epubStore.loadEpub(new EpubRecord(context), "WHERE _id=?", new String[]{id});
                            // The record is changed first, then saved, then handed to the cloud
                            // task. In this order, both the stored copy and the upload carry the
                            // new position.
                            book.recordPosition(0, 1, 10000, null);
                            epubStore.updateEpub(book, false);
                            new CloudBookmarkUpdateTask().execute(new CloudBookmarkUpdateTask.BookmarkUpdateParams(book, preferences));
                            Log.d("LongClickSimpleCurAdpBL", "Cleared current page setting for epub " + id);
                        } catch (EpubSQLException e) {
                            // On a database failure, the dialog shows the exception text and the
                            // cloud task is never started.
                            AlertDialog.Builder errorBox = new AlertDialog.Builder(context);
                            errorBox.setTitle(R.string.epub_error_internal_db_error).setMessage(e.toString());
                            AlertDialog dialog = errorBox.create();
                            dialog.show();
                        }
                    }
                    Log.d("LongClickSimpleCurAdpBL", "Long click on view whose _id is " + id);
                    // callOnClick exists from API 15, and performClick covers older versions. Both
                    // run the icon's click listener after the long-click work, and returning true
                    // consumes the long click.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        v.callOnClick();
                    } else {
                        v.performClick();
                    }
                    Log.d("LongClickSimpleCurAdpBL", "simulated regular click on the same view (" + id + ")");
                    return true;
                }
            });
        } else {
            Log.d("LongClickSimpleCurAdpBL", "Entered newView but did not find control 'book_info_icon'");
        }
        return v;
    }
}
