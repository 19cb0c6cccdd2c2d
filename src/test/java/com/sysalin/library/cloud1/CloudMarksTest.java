/*
 * Tests how bookmarks travel between the reader and a cloud account held by a local CloudServer.
 * `addBookmark` selects text through the reader's private text-selection and action-mode fields
 * and saves a mark from the entry screen. `notes` reads the account's marks for the book as one
 * bracketed string, and `localMarks` counts the marks stored on the device. One test follows a
 * mark through being added, edited and deleted. The other checks that local marks go up, and
 * account marks come down, when the book is opened while logged in.
 */
package com.sysalin.library.cloud1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bossturban.webviewmarker.TextSelectionSupport;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.bookmark.BookmarkDisplayActivity;
import com.sysalin.library.bookmark.BookmarkEntryActivity;
import com.sysalin.library.bookmark.BookmarkEntryEditActivity;
import com.sysalin.library.bookmark.BookmarksDatabase;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Cloud;
import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.Reading;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudMarksTest {
    /**
     * Both tests write the EPUB with the writer's defaults, and marks are looked up under this
     * key. It must therefore equal the identifier those defaults give the book.
     */
    private static final String BOOK = "urn:uuid:test-book-1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void addingEditingAndDeletingABookmarkReachesTheAccount() throws Exception {
        File epub = new Epubs().write(folder.getRoot(), "small.epub");
        // The server gets its own new folder, separate from the one holding the EPUB.
        CloudServer.Account ann = Cloud.loggedIn(Cloud.start(folder.newFolder()), "ann@localhost");
        Reading reading = Reading.open(Uri.fromFile(epub));
        addBookmark(reading);
        // The new mark's note holds the selected text.
        AppDriver.until("the new mark to reach the account", () -> notes(ann).contains("The second chapter"));

        shadowOf(reading.activity).clickMenuItem(R.id.action_bookmark);
        BookmarkDisplayActivity list = AppDriver.launchNext(BookmarkDisplayActivity.class);
        row(list).getChildAt(3).performClick();                            // Edit
        BookmarkEntryEditActivity edit = AppDriver.launchNext(BookmarkEntryEditActivity.class);
        Cloud.type(edit, R.id.editText, "My own note");
        edit.findViewById(R.id.dismiss_button).performClick();
        // After editing, the account holds only the one mark, with the new note.
        AppDriver.until("the edited note to reach the account", () -> notes(ann).equals("[My own note]"));

        row(list).getChildAt(4).performClick();                            // Delete
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After deletion the account has no marks left for the book.
        AppDriver.until("the mark to leave the account", () -> notes(ann).equals("[]"));
    }

    @Test
    public void openingTheBookTakesTheAccountsMarksAndSendsTheLocalOnesUp() throws Exception {
        File epub = new Epubs().write(folder.getRoot(), "small.epub");
        CloudServer server = Cloud.start(folder.newFolder());
        Reading reading = Reading.open(Uri.fromFile(epub));
        addBookmark(reading);                                              // logged out: kept here
        reading.back();
        // Lets pending cloud work finish before logging in.
        Cloud.settle();
        CloudServer.Account ann = Cloud.loggedIn(server, "ann@localhost");
        new Reading(CloudPositionTest.openFromShelf()).back();
        // Opening the book while logged in sends the mark made while logged out.
        AppDriver.until("the local mark to go up", () -> notes(ann).contains("The second chapter"));

        // Builds a mark in the shape the account stores, as if it had been made on another device.
        Map<String, Object> tablet = new LinkedHashMap<>();
        tablet.put("markid", "tablet-1");
        tablet.put("locid", "{\"pageinfo\":{\"spine\":0,\"page\":0,\"pagesInChapter\":1}}");
        tablet.put("note", "Made on the tablet");
        tablet.put("tm", "2020-01-01 00:00:00");
        // Adds it straight into the account under the book's key.
        ann.marks.get(BOOK).put("tablet-1", tablet);
        Reading again = new Reading(CloudPositionTest.openFromShelf());
        // The second open stores the account's mark next to the local one, giving two.
        AppDriver.until("the account's mark to be stored here", () -> localMarks(again.activity) == 2);
    }

    /**
     * Try-with-resources closes the cursor after counting.
     */
    private static int localMarks(Context context) {
        try (Cursor marks = BookmarksDatabase.getInstance(context).queryBookmarkSummaries(BOOK)) {
            return marks.getCount();
        }
    }

    /** Selects text on the shown page and bookmarks it from the selection's action mode. */
    static void addBookmark(Reading reading) {
        // The selection is reported to the reader's own TextSelectionSupport and taken from its
        // current action mode, both read from private fields.
        reading.shows(1, true);
        ((TextSelectionSupport) ReflectionHelpers.getField(reading.activity, "textSelectionSupport"))
                .reportSelection("The second chapter", "range-1");
        ((ActionMode) ReflectionHelpers.getField(reading.activity, "actionMode")).getMenu()
                .performIdentifierAction(R.id.menu_bookmark, 0);
        // Closing the entry screen with its dismiss button saves the mark.
        AppDriver.launchNext(BookmarkEntryActivity.class).findViewById(R.id.dismiss_button).performClick();
    }

    /** The first row of the reader's bookmark list. */
    private static ViewGroup row(BookmarkDisplayActivity list) {
        // Waits until the list view exists and has rows, since it fills in after the screen
        // starts.
        AppDriver.until("the bookmark list", () -> list.findViewById(android.R.id.list) != null
                && ((ListView) list.findViewById(android.R.id.list)).getChildCount() > 0);
        return (ViewGroup) ((ListView) list.findViewById(android.R.id.list)).getChildAt(0);
    }

    /** The notes of the account's marks of the book, in the order they came. */
    static String notes(CloudServer.Account account) {
        // A book with no marks in the account gives an empty map, so the result is "[]".
        Map<String, Object> marks = account.marks.getOrDefault(BOOK, new LinkedHashMap<>());
        StringBuilder notes = new StringBuilder();
        for (Object mark : marks.values()) {
            // Notes are joined with ", " in the map's order.
            notes.append(notes.length() == 0 ? "" : ", ").append(((Map<?, ?>) mark).get("note"));
        }
        return "[" + notes + "]";
    }
}
