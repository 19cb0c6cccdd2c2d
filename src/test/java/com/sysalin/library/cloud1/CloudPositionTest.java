/*
 * Checks how the reader trades its reading position with a local cloud server, under Robolectric.
 * The first test reads into the second chapter, leaves the reader, and waits until the account
 * holds the position. It then edits that stored entry to act as another device and reopens the
 * book from the shelf three times: a later time moves the reader, while an earlier or empty time
 * leaves it at the first chapter. The second test serves a canned reply under another book's id
 * and expects the reader to open at spine 0.
 */
package com.sysalin.library.cloud1;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Cloud;
import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.LocalServer;
import com.sysalin.testsupport.Reading;
import com.sysalin.testsupport.Shelf;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudPositionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    @Config(qualifiers = "de-rDE")                                         // a device set to German
    public void leavingTheReaderSendsThePositionAndOnlyANewerOneMovesTheReader() throws Exception {
        File epub = new Epubs().write(folder.getRoot(), "small.epub");
        // The server gets its own new folder rather than the root holding the epub, so the account
        // starts without this book.
        CloudServer.Account ann = Cloud.loggedIn(Cloud.start(folder.newFolder()), "ann@localhost");
        Reading reading = Reading.open(Uri.fromFile(epub));
        // Spine 1 is the chapter with idref ch2, which the sent position is expected to name.
        reading.shows(1, true);
        reading.back();
        // Leaving the reader starts the upload off the test thread, so the account map is polled
        // rather than checked at once.
        AppDriver.until("the position to reach the server", () -> ann.positions.containsKey("urn:uuid:test-book-1"));
        Map<String, Object> position = ann.positions.get("urn:uuid:test-book-1");
        // locid carries the bookmark as JSON escaped inside JSON, so backslashes are stripped
        // before looking for the plain "idref":"ch2".
        assertTrue(position.toString(), unescaped(position.get("locid")).contains("\"idref\":\"ch2\""));
        // matches() covers the whole string: digits, a dot and exactly one digit, so "49.5" passes
        // while "49" and "49.55" fail.
        assertTrue(position.toString(), ((String) position.get("location")).matches("\\d+\\.\\d"));

        // read on another device: back at the first chapter, a minute later
        position.put("locid", ((String) position.get("locid")).replace("ch2", "ch1").replace("\"spine\":1", "\"spine\":0"));
        // The time is one minute ahead of now in the same layout, for example 10:00:00 becomes
        // 10:01:00, so it is newer than the time the app sent when leaving.
        position.put("tm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000)));
        Reading again = new Reading(openFromShelf());
        // js() is the script handed to the renderer; ch1 there shows that the newer cloud entry
        // won over the local ch2.
        assertTrue(again.js(), unescaped(again.js()).contains("\"idref\":\"ch1\""));          // not ch2
        again.back();
        Cloud.settle();

        // an older position from another device leaves the reader where it was
        position = ann.positions.get("urn:uuid:test-book-1");
        position.put("locid", ((String) position.get("locid")).replace("ch1", "ch2").replace("\"spine\":0", "\"spine\":1"));
        // A fixed time well before now makes this ch2 entry older than the local one, so it must
        // be ignored.
        position.put("tm", "2020-01-01 00:00:00");
        Reading third = new Reading(openFromShelf());
        assertTrue(third.js(), unescaped(third.js()).contains("\"idref\":\"ch1\""));
        third.back();
        Cloud.settle();

        // and so does one without a time, with no crash behind it (a device ends the app on one)
        position = ann.positions.get("urn:uuid:test-book-1");
        position.put("locid", ((String) position.get("locid")).replace("ch1", "ch2").replace("\"spine\":0", "\"spine\":1"));
        // An empty time cannot be read as a date; the reader must still open at ch1 and no thread
        // may die.
        position.put("tm", "");
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] crash = new Throwable[1];
        // A one-element array lets the lambda record a throwable from any thread, so a background
        // crash surfaces in the assertion instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            Reading fourth = new Reading(openFromShelf());
            assertTrue(fourth.js(), unescaped(fourth.js()).contains("\"idref\":\"ch1\""));
            assertNull(crash[0]);
        } finally {
            // Restored in finally so that later tests run with the handler they started with.
            Thread.setDefaultUncaughtExceptionHandler(device);
        }
    }

    /** A position the cloud gives under another book's id moves the reader nowhere. */
    @Test
    public void aPositionOfAnotherBookIsLeftAside() throws Exception {
        Uri link = Uri.fromFile(new Epubs().write(folder.getRoot(), "small.epub"));
        // The nested bookmark points at ch2 on spine 1, so a reader that used it would not open at
        // spine 0.
        String locid = "{\"pageinfo\":{\"spine\":1,\"page\":0,\"pagesInChapter\":1,"
                + "\"bookmark\":\"{\\\"idref\\\":\\\"ch2\\\",\\\"contentCFI\\\":null}\"}}";
        // The time is in the future, so the foreign book id is the only reason left to reject the
        // entry.
        String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000));
        try (LocalServer cloud = new LocalServer()) {
            // Every request to books.php gets this same text reply, a "Bookmark " prefix followed
            // by the JSON.
            cloud.put("/cloud/books.php", "text/plain", "Bookmark " + new JSONObject().put("bookid", "urn:uuid:other-book")
                    .put("locid", locid).put("tm", later));
            // commit() writes the address, email and token before the book opens, so the open is
            // expected to ask this server.
            Cloud.prefs().edit().putString("cloud_access_url", cloud.url("/cloud/"))
                    .putString("cloud_email", "ann@localhost").putString("cloud_access_token", "token").commit();
            Reading reading = Reading.open(link);
            assertTrue(reading.js(), reading.js().contains("bookmarkJsonInfo : \"{\\\"pageinfo\\\":{\\\"spine\\\":0,"));
        }
    }

    private static String unescaped(Object json) {
        // For example, {\"idref\":\"ch2\"} becomes {"idref":"ch2"}; String.valueOf turns null into
        // "null" instead of throwing.
        return String.valueOf(json).replace("\\", "");
    }

    /** Starts the app and taps the book's cover; returns the reader's intent. */
    static Intent openFromShelf() {
        // The cover is found by its title, so this works only for the book titled "A Small Book".
        CloudBooksTest.cover(Shelf.start(), "A Small Book").performClick();
        // Only the recorded intent comes back; callers start the reader by passing it to new
        // Reading.
        return AppDriver.nextStarted();
    }
}
