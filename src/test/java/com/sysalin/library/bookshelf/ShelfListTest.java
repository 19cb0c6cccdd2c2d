/*
 * Checks the bookshelf in list mode with three books whose last-read times differ, so each sort
 * order gives a different sequence. The `open` helper imports a book and writes its last-read time
 * into the database. `listShelf` forces the list display mode before starting the shelf. `titles`
 * and `sort` read the visible rows and confirm that the menu and the drawer agree on the chosen
 * order. Further tests cover the two-pane layout on large screens, where the details load into a
 * WebView beside the list. The last test checks that clearing history from the shelf menu empties
 * the search suggestions provider.
 */
package com.sysalin.library.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.read.ReadActivity;
import com.sysalin.library.search.SearchActivity;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Cloud;
import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.Shelf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The shelf as a list, its sort orders, opening a book or its details, and its history item. */
@RunWith(RobolectricTestRunner.class)
public class ShelfListTest {
    /**
     * Each test gets its own directory for the written EPUB files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    /** Imports the book and stores the time it was last read, as the reader does. */
    private int open(String title, String author, String lastRead) throws Exception {
        Epubs epub = new Epubs();
        epub.title = title;
        epub.author = author;
        // The title doubles as identifier and file name, so the three imports carry distinct
        // metadata.
        epub.identifier = title;
        int id = Shelf.open(Uri.fromFile(epub.write(folder.getRoot(), title + ".epub")));
        EpubRecord book = Shelf.book(id);
        // The time string is stored on the record and saved back, so the shelf's reading-time
        // order follows these values.
        book.setLastAccess(lastRead);
        EpubDatabase.getInstance(RuntimeEnvironment.getApplication()).updateEpub(book, false);
        return id;
    }

    private static EpubBookListActivity listShelf() {
        // The display mode is written before the shelf starts. This puts the shelf in the layout
        // these tests read as a ListView under android.R.id.list.
        Cloud.prefs().edit().putInt("csl.bookshelf_display_mode", 0).commit();
        EpubBookListActivity shelf = Shelf.start();
        Shelf.settle(shelf.getWindow().getDecorView());
        return shelf;
    }

    /**
     * Joins the book_name text of each row currently attached to the list, separated by spaces.
     * With three short rows all of them are on screen.
     */
    private static String titles(EpubBookListActivity shelf) {
        Shelf.settle(shelf.getWindow().getDecorView());
        ListView list = shelf.findViewById(android.R.id.list);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i).findViewById(R.id.book_name)).getText()).append(' ');
        }
        return titles.toString().trim();
    }

    /** Sorts from the menu and checks that the menu and the drawer mark the chosen order. */
    private static void sort(EpubBookListActivity shelf, int item, int mode) {
        // Sorts the same way a tap on the menu item would.
        shadowOf(shelf).clickMenuItem(item);
        // A fresh menu is created and prepared so its checked state reflects the shelf's current
        // sort rather than a stale menu.
        Menu menu = new RoboMenu(shelf);
        shelf.onCreateOptionsMenu(menu);
        shelf.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(item).isChecked());
        // The drawer's checked position must equal the mode number passed in: 0 for reading time,
        // 1 for title, 2 for author.
        assertEquals(mode, ((ListView) shelf.findViewById(R.id.left_drawer)).getCheckedItemPosition());
    }

    @Test
    public void listsTheBooksSortsThemAndOpensOneOrItsDetails() throws Exception {
        int banana = open("Banana", "Cid", "2020-01-01T10:00:00.000");
        open("Apple", "Zed", "2020-01-03T10:00:00.000");
        int cherry = open("Cherry", "Abe", "2020-01-02T10:00:00.000");
        EpubBookListActivity shelf = listShelf();
        // The default order is by most recent reading: Apple (Jan 3), Cherry (Jan 2), then Banana
        // (Jan 1). Each row yields its cover text, title, author and publisher.
        assertEquals("cover: Apple\nApple\nZed\nTest Press\ncover: Cherry\nCherry\nAbe\nTest Press\n"
                + "cover: Banana\nBanana\nCid\nTest Press\n", AppDriver.texts(shelf.findViewById(android.R.id.list)));
        // In this list layout the drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) shelf.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.LEFT));

        // Authors sort as Abe, Cid, Zed, which gives Cherry, Banana, Apple.
        sort(shelf, R.id.action_author_name, 2);
        assertEquals("Cherry Banana Apple", titles(shelf));
        sort(shelf, R.id.action_book_name, 1);
        assertEquals("Apple Banana Cherry", titles(shelf));
        // Switching back to reading time restores the order Apple, Cherry, Banana.
        sort(shelf, R.id.action_reading_time, 0);
        assertEquals("Apple Cherry Banana", titles(shelf));

        ListView list = shelf.findViewById(android.R.id.list);
        // In the reading-time order, position 2 is Banana. Tapping that row starts the reader with
        // the book's id in the int extra "epub".
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Intent read = AppDriver.nextStarted();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(banana, read.getIntExtra("epub", -1));

        // The info icon in Cherry's row opens the details screen instead of the reader.
        Shelf.find(list, R.id.book_info_icon, "Cherry").performClick();
        Intent details = AppDriver.nextStarted();
        assertEquals(EpubBookDetailActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives the id as a String extra "item_id", not as an int.
        assertEquals(String.valueOf(cherry), details.getStringExtra("item_id"));
    }

    /**
     * The large qualifier makes the shelf use the two-pane list fragment.
     */
    @Test
    @Config(qualifiers = "large")
    public void aLargeScreenShowsTheDetailsBesideTheList() throws Exception {
        open("Banana", "Cid", "2020-01-01T10:00:00.000");
        open("Apple", "Zed", "2020-01-03T10:00:00.000");
        EpubBookListActivity shelf = listShelf();
        assertTrue(shelf.getSupportFragmentManager().findFragmentById(R.id.epubbook_list) instanceof EpubBookListFragmentTwoPane);
        // Without any tap, the detail pane shows Apple, the first book in reading-time order.
        AppDriver.until("the details of Apple", () -> details(shelf).contains("<h1>Apple</h1>"));

        View info = Shelf.find(shelf.findViewById(android.R.id.list), R.id.book_info_icon, "Banana");
        info.performClick();
        AppDriver.until("the details of Banana", () -> details(shelf).contains("<h1>Banana</h1>"));
        // The tapped row, Banana at position 1, stays checked. No activity is started, because the
        // pane shows the details.
        assertEquals(1, ((ListView) shelf.findViewById(android.R.id.list)).getCheckedItemPosition());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // deleting the book in the pane refreshes the list, which then shows the details of the other book
        shelf.findViewById(R.id.delete_button).performClick();
        // Confirms the deletion in the alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.until("the details of Apple", () -> details(shelf).contains("<h1>Apple</h1>"));
        assertEquals("Apple", titles(shelf));
        assertFalse(shelf.isFinishing());
    }

    /**
     * Returns "" while the pane holds no detail fragment or its view is not yet created, so the
     * polling conditions above keep waiting instead of failing.
     */
    private static String details(EpubBookListActivity shelf) {
        Fragment details = shelf.getSupportFragmentManager().findFragmentById(R.id.epubbook_detail_container);
        if (!(details instanceof EpubBookDetailFragment) || details.getView() == null) {
            return "";
        }
        // Returns the HTML last loaded into the detail WebView.
        return shadowOf((WebView) details.getView().findViewById(R.id.epubbook_detail)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void clearingTheSearchHistoryFromTheShelfForgetsTheSearches() throws Exception {
        int id = open("Apple", "Zed", "2020-01-03T10:00:00.000");
        // the reader hands a search to SearchActivity so
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("epub", id).putExtra(SearchManager.QUERY, "chapter");
        // Running a search through SearchActivity stores the query as one suggestion.
        Robolectric.buildActivity(SearchActivity.class, search).setup();
        AppDriver.until("the search to be kept", () -> suggestions() == 1);

        // The clear-history item on a freshly started shelf must empty the suggestions.
        shadowOf(Shelf.start()).clickMenuItem(R.id.action_clear_history);
        assertEquals(0, suggestions());
    }

    /**
     * Counts the rows of the search suggestions provider. Try-with-resources closes the cursor
     * after counting.
     */
    private static int suggestions() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.sysalin.library.search.SearchSuggestionProvider/suggestions"), null, null, null, null)) {
            return c.getCount();
        }
    }
}
