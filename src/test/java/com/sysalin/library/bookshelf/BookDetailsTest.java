/*
 * Covers the detail screen reached by a long press on a gallery cover. The tests check what it
 * shows for a book never read, that the private note is kept, deleting a book, and asking the
 * cloud for a bought book again. Books are added with Shelf.open and reached by title through
 * details. Deletion is checked against every store the test filled: the book's files, its rows in
 * EPUB_TABLE and SPINEITEMS_TABLE, the search index and the bookmarks. The cloud test runs a
 * CloudServer in a temporary folder, logs a user in and stops the server in a finally block.
 */
package com.sysalin.library.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.bookmark.BookmarksDatabase;
import com.sysalin.library.search.SearchDatabase;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Cloud;
import com.sysalin.testsupport.Shelf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import cloudserver.CloudServer;

/** The details of a book, its private note, deleting it and downloading a bought one again. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** From the gallery, a long press on the cover opens the details. */
    private static ActivityController<EpubBookDetailActivity> details(String title) {
        // Starts the gallery, long-presses the cover with the given title, and launches the detail
        // activity that press started.
        Shelf.cover(Shelf.start(), title).performLongClick();
        return Shelf.launchNext(EpubBookDetailActivity.class);
    }

    @Test
    public void showsTheBookAndKeepsThePrivateNote() throws Exception {
        Shelf.open(folder.getRoot(), "Details Book");
        ActivityController<EpubBookDetailActivity> details = details("Details Book");
        WebView page = details.get().findViewById(R.id.epubbook_detail);
        // The HTML last given to the detail WebView together with a base URL.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // a book never read stands at page 1 of 1 in the first of its two chapters: 50%
        for (String shown : new String[]{"<h1>Details Book</h1>", "Ann Author", "Test Press",
                "This book has no description.", "Never read", "1 Jan 2020, 00:00", "Read: 50%"}) {
            // On failure the message names the missing fragment and shows the whole page.
            assertTrue(shown + " in " + html, html.contains(shown));
        }
        // A book in no group shows No group.
        assertEquals("No group", ((TextView) details.get().findViewById(R.id.textViewGroupName)).getText().toString());

        ((EditText) details.get().findViewById(R.id.book_private_note)).setText("Lend it to Bob");
        // The typed note is still there after this screen is destroyed and a new one is opened for
        // the same book.
        details.pause().stop().destroy();
        EditText note = details("Details Book").get().findViewById(R.id.book_private_note);
        assertEquals("Lend it to Bob", note.getText().toString());
    }

    @Test
    public void deleteAfterConfirmingCleansEveryStore() throws Exception {
        int id = Shelf.open(folder.getRoot(), "Doomed");
        // A second book, so the shelf still has a cover to find once Doomed is gone.
        Shelf.open(folder.getRoot(), "Kept");
        EpubRecord book = Shelf.book(id);
        // One search text block stored under Doomed's id.
        SearchDatabase.getInstance(RuntimeEnvironment.getApplication()).insertRecord(id, 0, "Chapter 1", "0", 0, "text", "ch1.xhtml");
        // One bookmark filed under the title Doomed.
        BookmarksDatabase.getInstance(RuntimeEnvironment.getApplication()).insertBookmark("u1", "Doomed", "{}", "", 0, "mark", null);
        // The directory holding the stored EPUB file and the directory it was unzipped into; both
        // exist before the delete.
        File files = new File(book.getFileName()).getParentFile(), unzipped = new File(book.getUnzippedDir());
        assertTrue(files.exists() && unzipped.exists());

        ActivityController<EpubBookDetailActivity> details = details("Doomed");
        details.get().findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(details.get().getString(R.string.deleting_book), shadowOf(confirm).getMessage().toString());
        // Nothing is deleted until the confirm dialog's positive button is pressed.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppDriver.until("the details to close", details.get()::isFinishing);
        assertFalse(files.exists() || unzipped.exists());
        // The two counts add up to zero only if neither table has a row for the id.
        assertEquals(0, Shelf.count("EPUB_TABLE WHERE _id = " + id) + Shelf.count("SPINEITEMS_TABLE WHERE EPUB_ID = " + id));
        assertEquals(0, SearchDatabase.getInstance(RuntimeEnvironment.getApplication()).countTextBlocks(id));
        // Deleting Doomed's bookmarks again removes none, so the book's deletion already cleared
        // them.
        assertEquals(0, BookmarksDatabase.getInstance(RuntimeEnvironment.getApplication()).deleteBookmarksForBook("Doomed"));
        // A newly started gallery shows Kept but not Doomed.
        String shelf = AppDriver.texts(Shelf.cover(Shelf.start(), "Kept").getRootView());
        assertFalse(shelf.contains("Doomed"));
    }

    @Test
    public void aBoughtBookIsDeletedAndAskedForAgain() throws Exception {
        CloudServer server = Cloud.start(folder.newFolder());
        try {
            // Logs a user in to the cloud; the user's email appears in the server message checked
            // below.
            Cloud.loggedIn(server, "ann@example.com");
            int id = Shelf.open(folder.getRoot(), "Bought");
            EpubRecord book = Shelf.book(id);
            book.setPurchaseUrl("https://shop.example.com/bought");
            // Stores the book again with its new purchase URL.
            EpubDatabase.getInstance(RuntimeEnvironment.getApplication()).updateEpub(book, false);

            ActivityController<EpubBookDetailActivity> details = details("Bought");
            details.get().findViewById(R.id.refresh_book_button).performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(details.get().getString(R.string.refreshing_book), shadowOf(confirm).getMessage().toString());
            // After confirming, the book leaves EPUB_TABLE and the detail screen closes.
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            AppDriver.until("the details to close", details.get()::isFinishing);
            assertEquals(0, Shelf.count("EPUB_TABLE"));
            // The server records a refresh request naming the user and the book.
            AppDriver.until("the cloud to be asked for the book", () -> server.messages.contains("ann@example.com Bought 2: Refresh book."));
        } finally {
            // Stops the server even when a check fails.
            server.stop();
        }
    }
}
