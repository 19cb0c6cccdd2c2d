/*
 * Tests how books move between the local cloud server and the shelf. EPUBs written into the
 * server's folder are fetched as default books on first start, or as an account's books after
 * login and on each later start while logged in. A book can also be opened by its dc:identifier,
 * which depends on the network type. Deleting or refreshing a book in its details is reported back
 * to the server. The `cover` helper waits for a book's cover text to appear and then returns the
 * touchable cover view; the details helper long-presses that cover to open the details screen.
 */
package com.sysalin.library.cloud1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.MainActivity;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.bookshelf.EpubBookDetailActivity;
import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Cloud;
import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.Reading;
import com.sysalin.testsupport.Shelf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudBooksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void firstStartFetchesTheDefaultBooksSeventeenAtATime() throws Exception {
        // Writes 18 EPUBs into the server folder, each with a distinct title and a urn:cloud:i
        // identifier.
        for (int i = 1; i <= 18; i++) {
            Epubs book = new Epubs();
            book.title = String.format("Book %02d", i);
            book.identifier = "urn:cloud:" + i;
            book.write(folder.getRoot(), String.format("book%02d.epub", i));
        }
        // The sidecar file next to book 18 gives the purchase URL the shelf is expected to store
        // for it.
        Files.write(new File(folder.getRoot(), "book18.epub.buyurl").toPath(), "https://shop.localhost/18".getBytes());
        Cloud.start(folder.getRoot());
        EpubBookListActivity shelf = Shelf.start();
        RecyclerView gallery = shelf.findViewById(R.id.recycler);
        // The 19 items are the 18 books plus one group entry.
        AppDriver.until("the shelf to show 18 books and their group", () -> gallery.getAdapter().getItemCount() == 19);
        assertEquals(18, Shelf.count("EPUB_TABLE"));

        // Looks up the fetched copy of book 18 by its identifier.
        EpubRecord bought = EpubDatabase.getInstance(shelf).loadEpub(new EpubRecord(shelf),
                "WHERE DC_IDENTIFIER = ?", new String[]{"urn:cloud:18"});
        assertEquals("https://shop.localhost/18", bought.getPurchaseUrl());
        File chapter = new File(bought.getUnzippedDir(), "OEBPS/ch1.xhtml");
        // The unzipped chapter on disk does not contain the plain text. Only the reader's fetch of
        // the file URL, done below, returns it.
        assertFalse(new String(Files.readAllBytes(chapter.toPath()), "ISO-8859-1").contains("The first chapter text."));
        cover(shelf, "Book 18").performClick();
        Reading reading = new Reading(AppDriver.nextStarted());
        // Tapping the cover starts the reader, and the reader's fetch of the chapter file yields
        // the original text.
        assertTrue(reading.fetch("file://" + chapter).contains("The first chapter text."));
    }

    @Test
    public void aLoginFromTheShelfAndEachStartWhileLoggedInBringDownTheAccountsNewBooks() throws Exception {
        CloudServer server = Cloud.start(folder.getRoot());
        server.addAccount("ann@localhost", "Ann Reader", "secret");
        // Starts the app as the launcher does; MainActivity then starts the shelf.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ActivityController<EpubBookListActivity> shelf = Shelf.launchNext(EpubBookListActivity.class);
        Cloud.settle();                                                 // no default books in the folder
        // This book is written after the first start, so it can only arrive through the login that
        // follows.
        Epubs book = new Epubs();
        book.title = "Bought Elsewhere";
        book.write(folder.getRoot(), "bought.epub");

        CloudSubmitActivity login = CloudAccountTest.submitForm(shelf.get(), R.id.buttonLogin);
        shelf.pause();                                                  // under the cloud's dialog-styled screens
        Cloud.type(login, R.id.editTextEmail, "ann@localhost");
        Cloud.type(login, R.id.editTextPassword, "secret");
        CloudAccountTest.submit(login, "Done.");
        shelf.resume();
        // After the form closes and the shelf resumes, its header shows the login and the
        // account's book appears.
        assertTrue(AppDriver.texts(shelf.get().getWindow().getDecorView()).contains("Connected as ann@localhost"));
        cover(shelf.get(), "Bought Elsewhere");

        // The same writer is reused with a new title and identifier to produce a second, distinct
        // book.
        book.title = "Bought Later";
        book.identifier = "urn:cloud:later";
        book.write(folder.getRoot(), "later.epub");
        cover(Shelf.start(), "Bought Later");
        // The shelf now holds two books: the new one was added and the earlier one was not
        // duplicated.
        assertEquals(2, Shelf.count("EPUB_TABLE"));
    }

    @Test
    public void oneBookByItsDcIdentifierOverWifi() throws Exception {
        Epubs book = new Epubs();
        book.identifier = "urn:cloud:only";
        book.modified = "2020-01-01T00:00:00+01:00";                   // a date the cloud can't match
        book.write(folder.getRoot(), "only.epub");
        CloudServer server = Cloud.start(folder.getRoot());
        Cloud.loggedIn(server, "ann@localhost");
        // The intent names the book by its dc:identifier alone.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("dc_identifier", "urn:cloud:only");
        Robolectric.buildActivity(MainActivity.class, open).setup();     // on a mobile network: not loaded
        // Without a download, MainActivity falls back to the shelf and imports nothing.
        assertEquals(EpubBookListActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        assertEquals(0, Shelf.count("EPUB_TABLE"));

        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Makes the active network a connected Wi-Fi network.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildActivity(MainActivity.class, open).setup();
        Reading reading = new Reading(AppDriver.nextStarted());
        // The reader's int extra "epub" points at the record with the requested identifier.
        assertEquals("urn:cloud:only", Shelf.book(reading.activity.getIntent().getIntExtra("epub", -1)).getDcIdentifier());
        AppDriver.until("the download report", () -> !server.messages.isEmpty());
        // The report's text names the dcterms:modified mismatch caused by the date set above.
        assertTrue(server.messages.toString(), server.messages.get(0).startsWith(
                "ann@localhost urn:cloud:only 1: M/Cloud vs. EPUB discrepancy: dcterms:modified"));   // a download report
    }

    @Test
    public void deletingABookInItsDetailsDeletesItFromTheAccountAndARefreshIsReported() throws Exception {
        for (String name : new String[]{"Kept", "Bought"}) {
            Epubs book = new Epubs();
            book.title = name;
            book.identifier = "urn:cloud:" + name;
            book.write(folder.getRoot(), name + ".epub");
        }
        Files.write(new File(folder.getRoot(), "Bought.epub.buyurl").toPath(), "https://shop.localhost/b".getBytes());
        CloudServer server = Cloud.start(folder.getRoot());
        EpubBookListActivity shelf = Shelf.start();
        // Three items are two books plus one group entry. The login comes only after they have
        // arrived.
        AppDriver.until("the default books", () -> ((RecyclerView) shelf.findViewById(R.id.recycler)).getAdapter().getItemCount() == 3);
        CloudServer.Account ann = Cloud.loggedIn(server, "ann@localhost");

        details(shelf, "Kept").findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete removes the book from the account and leaves one book on the
        // shelf.
        AppDriver.until("the book to leave the account", () -> ann.deleted.contains("urn:cloud:Kept"));
        assertEquals(1, Shelf.count("EPUB_TABLE"));

        details(shelf, "Bought").findViewById(R.id.refresh_book_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A confirmed refresh reaches the server as a message naming the book.
        AppDriver.until("the refresh report", () -> server.messages.contains("ann@localhost urn:cloud:Bought 2: Refresh book."));
    }

    private static EpubBookDetailActivity details(EpubBookListActivity shelf, String title) {
        cover(shelf, title).performLongClick();
        return AppDriver.launchNext(EpubBookDetailActivity.class);
    }

    /** The shown cover of the book with this title. */
    static View cover(EpubBookListActivity shelf, String title) {
        // Waits until the cover text is shown, because books can still be arriving.
        AppDriver.until("the cover of " + title, () -> AppDriver.texts(shelf.getWindow().getDecorView()).contains("cover: " + title));
        for (View v : shelf.getWindow().getDecorView().getTouchables()) {
            // Accepts only cover images and reads the title from the _id text beside each one.
            View id = v.getId() == R.id.cover_image ? ((View) v.getParent()).findViewById(R.id._id) : null;
            if (id != null && AppDriver.title(((TextView) id).getText().toString()).equals(title)) {
                return v;
            }
        }
        // Fails the test when no shown cover carries the title.
        throw new AssertionError("no cover of " + title);
    }
}
