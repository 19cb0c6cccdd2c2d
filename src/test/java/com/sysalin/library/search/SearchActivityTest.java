/*
 * Drives the reader and its search screen end to end under Robolectric. A book is put on the shelf
 * and opened in the reader. The reader's search menu item is clicked, and an ACTION_SEARCH intent
 * is delivered to the reader. The SearchActivity that follows is taken from r.visit, and its list
 * is watched until hits appear. One test covers an encrypted bought book, its wait dialog, reuse
 * of the stored index, a query that cannot be parsed and the saved-query suggestions; the other
 * covers indexing again after the book file changes and keeping two books' hits apart.
 */
package com.sysalin.library.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.sysalin.epub.epubreader.CryptConvertTask;
import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.R;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Each test writes its EPUBs into a fresh folder that JUnit deletes afterwards, so a book.epub
     * rewritten in one test never reaches another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A bought book is indexed once, searched, and the reader jumps to the chosen hit. */
    @Test
    public void aBoughtBookIsIndexedOnceSearchedAndTheReaderJumpsToAHit() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Shelf.open imports the written EPUB and yields its stored id, which is used both to load
        // the record and to open the book in the reader.
        int id = Shelf.open(Uri.fromFile(new Epubs().write(folder.getRoot(), "bought.epub")));
        EpubRecord book = Shelf.book(id);
        book.setPurchaseUrl("https://shop.localhost/bought");  // its files are kept encrypted from now on
        assertTrue(CryptConvertTask.secureEpub(app, book, EpubDatabase.getInstance(app)));
        Reading r = Reading.fromShelf(Shelf.start(), id);
        // ISO-8859-1 maps every byte to exactly one char, so any encrypted bytes decode. Finding
        // no plain "chapter" shows the chapter file is no longer stored as readable text.
        assertFalse(new String(Files.readAllBytes(Paths.get(r.dir(), "OEBPS/ch1.xhtml")), "ISO-8859-1").contains("chapter"));
        r.shows(0, false);

        ActivityController<SearchActivity> search = search(r, "chapter");
        // The dialog is captured right after the search starts, before the hits load, so its title
        // can be checked and its identity compared with the later search.
        AlertDialog wait = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.while_indexing_epub), shadowOf(wait).getTitle());
        ListView hits = hits(search);
        // Once rows are laid out the dialog must be closed, so indexing finished before the
        // results showed.
        assertFalse(wait.isShowing());
        // Each hit shows three lines: the chapter title, the percentage through the book, and the
        // snippet. Both chapters match in their heading and their paragraph, which gives four
        // hits.
        assertEquals("Chapter 1 \n34.3%\nChapter 1 \nChapter 1 \n38.9%\nThe first chapter text. \n"
                + "Chapter 2 \n84.2%\nChapter 2 \nChapter 2 \n88.7%\nThe second chapter text. \n", AppDriver.texts(hits));

        // Row 3 is the fourth hit, chapter 2's paragraph. Its CFI /4/4 follows from the chapter
        // body: body /4, h1 /4/2, p /4/4. The jump also carries the query.
        hits.performItemClick(hits.getChildAt(3), 3, hits.getItemIdAtPosition(3));
        assertEquals("javascript:console.log(\"**jumptobookmark/cfi+query**\");globalEpubReader.jumpToBookmark("
                + "{\"idref\":\"ch2\",\"contentCFI\":\"/4/4@0:0\"},\"chapter\")", r.jsAfter(() -> r.returnFrom(search)));

        ActivityController<SearchActivity> again = search(r, "second");
        assertEquals("Chapter 2 \n88.7%\nThe second chapter text. \n", AppDriver.texts(hits(again)));
        assertSame(wait, ShadowDialog.getLatestDialog());  // the stored index, at once
        // A search from the results screen, which the search dialog hands to it (singleTop),
        // in FTS syntax that is cut short.
        shadowOf(again.get()).clickMenuItem(R.id.action_search);
        // The query ends in a dangling OR. The check is that the toast reports it as not
        // understood, and no hit list is expected.
        again.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "chapter OR"));
        assertEquals(app.getString(R.string.search_query_not_understood), ShadowToast.getTextOfLatestToast());
        r.returnFrom(again);

        // The system's search dialog offers the saved queries as the user types.
        AppDriver.until("the saved queries", () -> suggestions("ch").equals("[chapter, chapter OR]"));
    }

    /** A new version of a book is indexed anew, and another book's text is not among its hits. */
    @Test
    public void aNewVersionOfTheBookIsSearchedAnewAndOtherBooksStayApart() throws Exception {
        // The two books differ by identifier, so the app must treat them as separate books.
        // Because other has one chapter, its hit falls in Chapter 1.
        Epubs first = new Epubs(), other = new Epubs();
        other.identifier = "urn:uuid:other";
        other.chapters = new String[]{"Another second text."};
        Uri link = Uri.fromFile(first.write(folder.getRoot(), "book.epub"));
        Reading r = Reading.open(link);
        // Searching here indexes book.epub with its original text, before the file is rewritten.
        r.returnFrom(search(r, "second"));
        r.back();
        r = Reading.open(Uri.fromFile(other.write(folder.getRoot(), "other.epub")));
        ActivityController<SearchActivity> search = search(r, "second");
        // Only the other book's hit shows, although book.epub also contains "second", so each
        // book's hits are kept apart.
        assertEquals("Chapter 1 \n79.2%\nAnother second text. \n", AppDriver.texts(hits(search)));
        r.returnFrom(search);
        r.back();

        // The same link now leads to new chapters, and reopening it must not reuse the old index.
        first.chapters = new String[]{"A revised first chapter.", "The end."};
        first.write(folder.getRoot(), "book.epub");
        Reading revised = Reading.open(link);
        ActivityController<SearchActivity> nothing = search(revised, "second");
        // With no hits there are no rows to wait for, so the wait is on the adapter being set.
        AppDriver.until("the book to be indexed and searched", () -> nothing.get().getListAdapter() != null);
        // Zero hits for "second" proves the earlier text's index was dropped.
        assertEquals(0, nothing.get().getListAdapter().getCount());
        revised.returnFrom(nothing);
        assertEquals("Chapter 1 \n40.5%\nA revised first chapter. \n", AppDriver.texts(hits(search(revised, "revised"))));
    }

    /** The user asks the reader to search; the system's search dialog hands the query to it. */
    private static ActivityController<SearchActivity> search(Reading r, String query) {
        // The menu click opens the search dialog. The test then delivers the query as that dialog
        // would, as a new intent to the reader.
        shadowOf(r.activity).clickMenuItem(R.id.action_search);
        r.controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        return r.visit(SearchActivity.class);
    }

    private static ListView hits(ActivityController<SearchActivity> search) {
        ListView hits = search.get().getListView();
        // The wait only needs at least one row, so Shelf.settle is called before the caller reads
        // the texts.
        AppDriver.until("the hits", () -> hits.getChildCount() > 0);
        Shelf.settle(hits);
        return hits;
    }

    /** What the search dialog offers for the typed text. */
    private static String suggestions(String typed) {
        List<String> offered = new ArrayList<>();
        // The provider is queried at the standard suggestion path, with the typed text as the only
        // selection argument.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://"
                + SearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[]{typed}, null)) {
            while (c.moveToNext()) {
                offered.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        // Sorting makes the comparison independent of the order in which the provider returns
        // rows.
        Collections.sort(offered);
        return offered.toString();
    }
}
