/*
 * Tests bookmarks end to end: making one from selected text in the reader, listing a book's marks
 * from the menu, and editing and deleting the current page's marks from the bookmark button. Marks
 * are either made through the UI or inserted straight into BookmarksDatabase under BOOK, with
 * places written by locid. The screens are then checked through the texts of their list rows. The
 * Reading helper drives the reader, the bookmark screens it starts and the JavaScript it runs on
 * return. The helpers confirm, rows and marks answer dialogs, wait for a laid-out list and read
 * the stored marks back.
 */
package com.sysalin.library.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.sysalin.epub.epubreader.HelpActivity;
import com.sysalin.epub.epubreader.R;
import com.sysalin.epub.epubreader.TocActivity;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.Reading;
import com.sysalin.testsupport.Shelf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /**
     * The key the stored marks are filed under. Marks saved under it appear when the book written
     * by new Epubs() opens; marks under other keys do not.
     */
    private static final String BOOK = "urn:uuid:test-book-1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Selected text is bookmarked with a note; the reader marks the passage and the page. */
    @Test
    public void aSelectionIsBookmarkedWithANoteAndThePageShowsIt() throws Exception {
        Reading r = Reading.open(Uri.fromFile(new Epubs().write(folder.getRoot(), "small.epub")));
        r.shows(1, true);
        // Before any mark exists, the second chapter's page hides the bookmark button.
        assertEquals(View.INVISIBLE, r.activity.bookmarkButton.getVisibility());
        // Selecting text with the CFI range-1 and choosing Bookmark from its action menu opens the
        // entry screen.
        r.select("The second chapter", "range-1").getMenu().performIdentifierAction(R.id.menu_bookmark, 0);
        ActivityController<BookmarkEntryActivity> entry = r.visit(BookmarkEntryActivity.class);
        EditText note = entry.get().findViewById(R.id.editText);
        // The note is prefilled with a header naming the book, chapter and page, then a blank line
        // and the quoted selection.
        assertEquals("A Small Book, Chapter 2: page 1 of 1\n\nThe second chapter", note.getText().toString());
        note.getText().insert(note.getSelectionStart(), " - mine");  // the cursor waits before the quote
        entry.get().findViewById(R.id.dismiss_button).performClick();
        // Saving closes the entry screen.
        assertTrue(entry.get().isFinishing());

        // The reader comes back to the page, with the passage marked and the page shown as bookmarked.
        assertTrue(r.jsAfter(() -> r.returnFrom(entry)).contains("markedPassages : [{\"idref\":\"ch2\",\"cfi\":\"range-1\"}]"));
        // The page now counts as bookmarked.
        assertEquals(View.VISIBLE, r.activity.bookmarkButton.getVisibility());
        BookmarksDatabase.BookmarkRecord mark = marks().get(0);
        // The inserted text ended the header line: the header plus " - mine", then the blank line
        // and the quote.
        assertEquals("A Small Book, Chapter 2: page 1 of 1 - mine\n\nThe second chapter", mark.notes);
        // The second chapter is spine item 1, and the stored place records spine 1, page 0 of 1 in
        // the same shape locid builds.
        assertEquals(1, mark.spineItemId);
        assertTrue(mark.locid, mark.locid.startsWith("{\"pageinfo\":{\"spine\":1,\"page\":0,\"pagesInChapter\":1,"));
        assertTrue(mark.uuid, mark.uuid.matches("[A-Za-z0-9+/]{27}=\n"));  // a SHA-1 in Base64
    }

    /** The book's bookmark list takes the reader to a mark and leads to the contents and help. */
    @Test
    public void theBookmarkListTakesTheReaderToAMark() throws Exception {
        BookmarksDatabase db = BookmarksDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Two marks for the book and one for another book, plus a note on the whole book. Second
        // has no idref, while First names ch1.
        db.insertBookmark("u2", BOOK, locid(1, 0, 1, ""), "r2", 1, "Second", null);
        db.insertBookmark("u1", BOOK, locid(0, 0, 1, "ch1"), "r1", 0, "First", null);
        db.insertBookmark("u3", "another book", locid(0, 0, 1, "ch1"), "r3", 0, "Elsewhere", null);
        db.addBookNote(BOOK, "About the whole book");
        Reading r = Reading.open(Uri.fromFile(new Epubs().write(folder.getRoot(), "small.epub")));
        // Only marks made on a passage (their place names the chapter's idref) are marked on the page.
        assertTrue(r.js(), r.js().contains("markedPassages : [{\"idref\":\"ch1\",\"cfi\":\"r1\"}]"));
        r.shows(0, false);

        shadowOf(r.activity).clickMenuItem(R.id.action_bookmark);
        ActivityController<BookmarkDisplayActivity> list = r.visit(BookmarkDisplayActivity.class);
        rows(list.get());
        // Each row shows the mark's text with Edit and Delete. First comes before Second although
        // it was inserted after it, and neither the other book's mark nor the book note is listed.
        assertEquals("First\nEdit\nDelete\nSecond\nEdit\nDelete\n", AppDriver.texts(list.get().findViewById(R.id.bookmarks)));
        list.recreate();  // the device turns
        rows(list.get());
        assertEquals("First\nEdit\nDelete\nSecond\nEdit\nDelete\n", AppDriver.texts(list.get().findViewById(R.id.bookmarks)));

        shadowOf(list.get()).clickMenuItem(R.id.action_toc);
        Intent toc = AppDriver.nextStarted();
        assertEquals(TocActivity.class.getName(), toc.getComponent().getClassName());
        // The contents screen is started for the same book id as the reader.
        assertEquals(r.bookId(), toc.getIntExtra("epub", -1));
        assertTrue((toc.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);  // its choice goes to the reader
        shadowOf(list.get()).clickMenuItem(R.id.action_help);
        assertEquals(HelpActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

        ListView rows = rows(list.get());
        // Tapping row 1, Second, returns Second's place to the reader, which jumps to it with null
        // as the second argument.
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        assertEquals("javascript:console.log(\"**jumptobookmark/locid**\");globalEpubReader.jumpToBookmark("
                + locid(1, 0, 1, "") + ",null)", r.jsAfter(() -> r.returnFrom(list)));
    }

    /** The bookmark button of a bookmarked page lists the page's marks, to edit and delete. */
    @Test
    public void thePagesMarksAreEditedAndDeletedFromTheBookmarkButton() throws Exception {
        BookmarksDatabase db = BookmarksDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Marks around the page the reader will report, chapter 2 page 1 of 2. One is on the next
        // page, two are on this page (laid out in 2 pages and in 1 page), and one is in chapter 1.
        db.insertBookmark("u1", BOOK, locid(1, 1, 2, ""), "r1", 1, "Next page", null);
        db.insertBookmark("u2", BOOK, locid(1, 0, 2, ""), "r2", 1, "This page", null);
        db.insertBookmark("u3", BOOK, locid(1, 0, 1, ""), "r3", 1, "Made in a larger font", null);
        db.insertBookmark("u4", BOOK, locid(0, 0, 2, ""), "r4", 0, "Other chapter", null);
        Reading r = Reading.open(Uri.fromFile(new Epubs().write(folder.getRoot(), "small.epub")));
        r.bridge().reportCurrentPageStatus("{\"idref\":\"ch2\",\"contentCFI\":\"\"}", 0, 2, "[1]", true, 0);
        Reading.settle();  // the page shows page 1 of 2 of chapter 2
        assertEquals(View.VISIBLE, r.activity.bookmarkButton.getVisibility());

        // The button opens the list of marks for this page.
        r.activity.bookmarkButton.performClick();
        ActivityController<BookmarkDisplayPageActivity> page = r.visit(BookmarkDisplayPageActivity.class);
        // Only the two marks at page 0 of spine 1 are listed, whatever their pagesInChapter; the
        // next page's mark and the chapter 1 mark are left out.
        assertEquals("Made in a larger font\nEdit\nDelete\nThis page\nEdit\nDelete\n", AppDriver.texts(rows(page.get())));
        page.recreate();  // the device turns

        ((ViewGroup) rows(page.get()).getChildAt(1)).getChildAt(3).performClick();  // Edit
        // The Edit click starts the edit screen, launched here from the started intent and
        // prefilled with the mark's text.
        BookmarkEntryEditActivity edit = AppDriver.launchNext(BookmarkEntryEditActivity.class);
        assertEquals("This page", ((EditText) edit.findViewById(R.id.editText)).getText().toString());
        ((EditText) edit.findViewById(R.id.editText)).setText("Changed");
        edit.findViewById(R.id.dismiss_button).performClick();
        // Pausing and resuming the page screen makes it show the edited text.
        page.pause().resume();
        assertEquals("Made in a larger font\nEdit\nDelete\nChanged\nEdit\nDelete\n", AppDriver.texts(rows(page.get())));

        ((ViewGroup) rows(page.get()).getChildAt(0)).getChildAt(4).performClick();  // Delete
        // Deleting the first row, Made in a larger font, happens only once the question is
        // confirmed.
        confirm();
        assertEquals("Changed\nEdit\nDelete\n", AppDriver.texts(rows(page.get())));
        ((ViewGroup) rows(page.get()).getChildAt(0)).getChildAt(4).performClick();
        confirm();
        // With no mark left on the page the screen closes; the next-page and chapter 1 marks stay
        // stored.
        assertTrue(page.get().isFinishing());  // none left on the page
        assertEquals(2, marks().size());
    }

    /**
     * Builds a place in the reader's format: spine, page and pagesInChapter, plus a bookmark field
     * only for a non-empty idref, holding the idref as escaped JSON text. For example, locid(0, 0,
     * 1, "ch1") gives
     * {"pageinfo":{"spine":0,"page":0,"pagesInChapter":1,"bookmark":"{\"idref\":\"ch1\"}"}}.
     */
    static String locid(int spine, int page, int pages, String idref) {
        return "{\"pageinfo\":{\"spine\":" + spine + ",\"page\":" + page + ",\"pagesInChapter\":" + pages
                + (idref.isEmpty() ? "" : ",\"bookmark\":\"{\\\"idref\\\":\\\"" + idref + "\\\"}\"") + "}}";
    }

    /** The user confirms the question the app asks. */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settles after the click so the answer's effects are in place for the next check.
        Reading.settle();
    }

    /** The list of marks the screen shows, once it is laid out. */
    private static ListView rows(Activity screen) {
        // Waits until the screen has the standard list view with at least one row, then settles it
        // before returning it.
        AppDriver.until("the list of marks", () -> screen.findViewById(android.R.id.list) != null
                && ((ListView) screen.findViewById(android.R.id.list)).getChildCount() > 0);
        ListView list = screen.findViewById(android.R.id.list);
        Shelf.settle(list);
        return list;
    }

    /** The marks stored for the book. */
    private static List<BookmarksDatabase.BookmarkRecord> marks() throws Exception {
        List<BookmarksDatabase.BookmarkRecord> marks = new ArrayList<>();
        // Collects every record loadBookmarks delivers for BOOK and ignores the count callback.
        // The list is returned as soon as the call returns.
        BookmarksDatabase.getInstance(RuntimeEnvironment.getApplication()).loadBookmarks(BOOK, new BookmarksDatabase.BookmarkListener() {
            public void onCount(int count) { }
            public void onBookmark(BookmarksDatabase.BookmarkRecord bookmark) {
                marks.add(bookmark);
            }
        });
        return marks;
    }
}
