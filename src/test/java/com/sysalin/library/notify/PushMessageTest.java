/*
 * Delivers and taps push messages through the Push helper, then checks the notification and which
 * activity the tap starts. A message has a title, a type string and a payload. Type 1 names a book
 * id, 2 an address and 3 needs nothing, while 0 carries an internal command or plain news. Login
 * and Wi-Fi are set up first because type 1 depends on them, and the next started intent shows
 * what each tap led to.
 */
package com.sysalin.library.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.sysalin.epub.epubreader.MainActivity;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Cloud;
import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.Push;
import com.sysalin.testsupport.Reading;
import com.sysalin.testsupport.Shelf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudserver.CloudServer;

/** A push message shows a notification; its tap does what the message's type says. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Intent nextStarted() {
        // Robolectric returns null when no activity was started, and endsWithNothing relies on
        // that.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aNewCloudBookIsDownloadedAndOpenedFromTheNotification() throws Exception {
        Epubs book = new Epubs();
        book.identifier = "urn:cloud:pushed";
        book.write(folder.getRoot(), "pushed.epub");
        // The server's folder is the root holding pushed.epub, so the account can supply the
        // pushed book.
        Cloud.loggedIn(Cloud.start(folder.getRoot()), "ann@localhost");
        // Type 1 fetches only on Wi-Fi, as messagesThatOpenNothing shows for a mobile network.
        Push.wifi();

        // The arguments are the message title, the type and the payload, here a book id the local
        // shelf lacks.
        Notification shown = Push.deliver("A new book for you", "1", "urn:cloud:pushed");
        // The notification is titled with the app name, not with the message title.
        assertEquals("EPUB Reader", String.valueOf(shadowOf(shown).getContentTitle()));
        assertEquals(R.drawable.notification_icon, shown.getSmallIcon().getResId());

        Push.tap(shown);
        Reading reading = new Reading(AppDriver.nextStarted());
        // The shelf record behind the opened reader carries the pushed identifier, so the book was
        // downloaded and stored before it opened.
        assertEquals("urn:cloud:pushed", Shelf.book(reading.bookId()).getDcIdentifier());
    }

    /** Type 1 opens a stored book as it is; one the cloud doesn't have gives the shelf. */
    @Test
    public void aBookAlreadyStoredOpensWithoutTheCloudAndAnUnknownOneShowsTheShelf() throws Exception {
        Epubs book = new Epubs();
        book.identifier = "urn:local:1";
        int id = Shelf.open(Uri.fromFile(book.write(folder.getRoot(), "local.epub")));
        Cloud.loggedIn(Cloud.start(folder.newFolder()), "ann@localhost");   // an empty account
        Push.wifi();

        Push.tap("Read on", "1", "urn:local:1");
        // The reader's intent names the stored book by its shelf id in the "epub" extra.
        assertEquals(id, AppDriver.nextStarted().getIntExtra("epub", -1));
        // The account is empty, so the unknown id cannot be fetched and the tap falls back to the
        // shelf.
        Push.tap("Gone", "1", "urn:cloud:unknown");
        assertEquals(EpubBookListActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    /** Type 2 opens the address in a browser, type 3 opens the app. */
    @Test
    public void anAddressOpensInTheBrowserAndTypeThreeOpensTheShelf() throws Exception {
        MainActivity main = Push.tap("Our new shop", "2", "https://shop.localhost/new");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.localhost/new", browser.getDataString());
        // MainActivity finishes once it has handed the address to the browser.
        assertTrue(main.isFinishing());

        // Type 3 needs no payload, so null is passed.
        Push.tap("Come back", "3", null);
        assertEquals(EpubBookListActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    /**
     * These end at once and open nothing: type 1 when logged out or off Wi-Fi, type 2 with a bad
     * address, type 0 (whose internal commands switch the animation debug setting), and no type.
     */
    @Test
    public void messagesThatOpenNothing() throws Exception {
        Epubs book = new Epubs();
        book.identifier = "urn:cloud:pushed";
        book.write(folder.getRoot(), "pushed.epub");
        CloudServer server = Cloud.start(folder.getRoot());
        // Tapped before the login, so type 1 has no account to fetch from.
        endsWithNothing(Push.tap("Logged out", "1", "urn:cloud:pushed"));
        Cloud.loggedIn(server, "ann@localhost");
        endsWithNothing(Push.tap("On a mobile network", "1", "urn:cloud:pushed"));
        // Neither refused type 1 tap stored a book.
        assertEquals(0, Shelf.count("EPUB_TABLE"));
        Push.wifi();
        endsWithNothing(Push.tap("Bad address", "2", "not an address"));
        endsWithNothing(Push.tap("Debug on", "0", "Internal command: animation debug on"));
        assertTrue(debugAnimation());
        // An unknown command leaves the setting as the previous command left it, still on.
        endsWithNothing(Push.tap("Unknown command", "0", "Internal command: something else"));
        assertTrue(debugAnimation());
        endsWithNothing(Push.tap("Debug off", "0", "Internal command: animation debug off"));
        assertFalse(debugAnimation());
        // A null type is handled as type 0, so this command turns the setting on again.
        endsWithNothing(Push.tap("No type", null, "Internal command: animation debug on"));  // counts as 0
        assertTrue(debugAnimation());
        endsWithNothing(Push.tap("Just news", "0", null));
    }

    private static void endsWithNothing(MainActivity main) {
        // Each of these taps must finish MainActivity and start no other activity.
        assertTrue(main.isFinishing());
        assertNull(nextStarted());
    }

    private static boolean debugAnimation() {
        // Reads false when the setting has never been written.
        return Cloud.prefs().getBoolean("debug_animation", false);
    }
}
