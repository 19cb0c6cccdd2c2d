package com.sysalin.library.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.EpubSQLException;
import com.sysalin.epub.epubreader.R;
import com.sysalin.epub.epubreader.StaticUIFunctions;

/**
 * Dialog-styled activity for picking, adding and deleting group names. It needs the
 * "epubDcIdentifier" extra, and on RESULT_OK it returns the chosen name in the "groupname" extra.
 */
public class GroupNamesDialogActivity extends Activity {
    /** All interaction with the database goes through this variable */
    private EpubDatabase database;
    /** CursorAdapter is a bridge between a cursor (query result set) and ListView */
    private CursorAdapter adapter;
    /** dc:identifier of the book we are choosing the EPUB group for now */
    private String bookIdentifier;
    /** Google Analytics tracker */
    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupnames);

        /** Obtain the shared Tracker instance for Google Analytics */
        EpubReaderApplication application = (EpubReaderApplication) getApplication();
        tracker = application.getTracker();

        /** Make the dialog box occupy a certain percentage of the screen's width and height */
        View dialogView = findViewById(R.id.groupnamesLayout);
        // The resource holds a whole percentage, so 80 becomes 0.8f. The 100f keeps the division
        // in floating point, so it is not truncated to 0.
        int width = StaticUIFunctions.widthForPercent(this, getBaseContext().getResources().getInteger(R.integer.ebook_details_dialog_width_percentage)/100f);
        int height = StaticUIFunctions.heightForPercent(this, getBaseContext().getResources().getInteger(R.integer.ebook_details_dialog_height_percentage)/100f);
        // These are minimums, so content can still make the dialog larger than the given share of
        // the screen.
        dialogView.setMinimumWidth(width);
        dialogView.setMinimumHeight(height);
        /** Enable the closing of dialog when touching outside of it */
        setFinishOnTouchOutside(true);

        database = EpubDatabase.getInstance(getApplicationContext());
        Bundle extras = getIntent().getExtras();

        // Without extras there is no book to reassign, so the activity closes at once and the list
        // and adapter are never set up.
        if (extras == null) {
            finish();
        } else {
            // This key must match the extra put by EpubBookDetailFragment.
            bookIdentifier = extras.getString("epubDcIdentifier");

            Cursor cursor = database.queryGroupNames();

            ListView groupNamesListView = (ListView) findViewById(R.id.listView);
            // In the CursorAdapter constructor we a passing it an onClickListener of our own creation to handle
            // the delete group name icons' clicks.
            adapter = new GroupCursorAdapter(this.getApplicationContext(), cursor, 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickDeleteIcon(v);
                }
            });
            groupNamesListView.setAdapter(adapter);
            groupNamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // First, reassign the EPUB group of the current book
                    int newGroupId = Integer.parseInt( ((TextView)view.findViewById(R.id._id)).getText().toString() );
                    String newGroupName = ((TextView)view.findViewById(R.id.textViewGroupName)).getText().toString();

                    try {
                        // The database is updated first. RESULT_OK and the name are set only after
                        // it succeeds, so the caller never shows a group that was not saved.
                        database.reassignEpubGroup(bookIdentifier, newGroupId);

                        // Secondly, if everything is fine, send the group name back to the calling BookDetailFragment
                        Intent groupNameIntent = new Intent();
                        groupNameIntent.putExtra("groupname", newGroupName);
                        setResult(RESULT_OK, groupNameIntent);
                    } catch (EpubSQLException e) {
                        e.printStackTrace();
                        // The caller updates its group label only on RESULT_OK, so a failed
                        // reassignment leaves it unchanged.
                        setResult(RESULT_CANCELED);
                    }

                    // Close this activity and go back to the calling activity
                    finish();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        /** Set screen name Google Analytics field */
        tracker.setScreenName("Activity~GroupNamesDialogActivity");
        /** Send hit to Google Analytics */
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        /** Build and send an Event Google Analytics hit. */
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Activity")
                .setAction("Start")
                .setLabel("Activity~GroupNamesDialogActivity")
                .build());
    }

    @Override
    protected void onStop() {
        super.onStop();

        /** Send hit to Google Analytics */
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        /** Build and send an Event Google Analytics hit. */
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Activity")
                .setAction("Stop")
                .setLabel("Activity~GroupNamesDialogActivity")
                .build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.groupnamesdialog, menu);
        return true;
    }

    /**
     * Called when the add button next to the new group name text box is pressed. The text box contents are being
     * taken as a new group name and added to the SQLite DB.
     * @param view -- not used, but required for onClick handler
     */
    public void onClickAddIcon(View view) {
        EditText newGroupNameText = (EditText) findViewById(R.id.editTextNewGroupName);
        String newGroupName = newGroupNameText.getText().toString();

        // Only an empty string is rejected. A name made only of spaces has a length above 0 and is
        // still added.
        if (newGroupName.length() > 0) {
            // When addGroup reports that the name already exists, the user only sees a short
            // toast.
            database.addGroup(newGroupName, new EpubDatabase.GroupNameListener() {
                @Override
                public void onGroupNameFound(String groupName) {
                    Toast toast = Toast.makeText(GroupNamesDialogActivity.this,
                            getString(R.string.group_name_already_exists), Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            Log.d("GroupNamesDialogActiv", "Added a new group name: " + newGroupName);
            // The text box is cleared even when the name already existed.
            newGroupNameText.setText("");
            // This acts as if the IME "next" key was pressed, moving focus on from the text box.
            newGroupNameText.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        } else {
            Log.d("GroupNamesDialogActiv", "Tried to add an empty group name");
        }

        // changeCursor closes the old cursor. The list is re-queried even when nothing was added.
        adapter.changeCursor(database.queryGroupNames());   // update the current ListView content
        adapter.notifyDataSetChanged();
    }

    /**
     * Called when one of "delete a group name" icons is clicked. The hidden TextView with group id is looked up in the
     * parent view and the id is used as primary key for the group name record being deleted.
     * @param view -- the icon in a list item that was clicked
     */
    public void onClickDeleteIcon(View view) {
        // This assumes the icon sits exactly two levels below the row layout that holds the hidden
        // _id TextView.
        ViewGroup parentLayout = (ViewGroup) view.getParent().getParent();
        TextView groupIdText = (TextView) parentLayout.findViewById(R.id._id);
        int groupId = Integer.parseInt(groupIdText.getText().toString());

        try {
            database.deleteGroup(groupId);
        } catch (EpubSQLException e) {
            // A failed delete is only logged, and the list below is re-queried anyway.
            Log.d("GroupNamesDialogActiv", "An attempt to delete EPUB group " + groupId + " has failed");
            e.printStackTrace();
        }

        adapter.changeCursor(database.queryGroupNames());   // update the current ListView content
        adapter.notifyDataSetChanged();
    }
}
