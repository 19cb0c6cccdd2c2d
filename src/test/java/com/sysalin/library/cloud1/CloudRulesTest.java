/*
 * Tests the rules behind the cloud helpers directly against a local CloudServer. The first sends
 * one message through the address fallback. The second runs the book retrieval task on a server
 * folder holding newer, equal and purchasable copies. The third runs the annotation fetch with
 * local and cloud marks that share ids. Each test waits for the background work with
 * AppDriver.until, then reads the server's account maps and the app's databases.
 */
package com.sysalin.library.cloud1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.library.bookmark.BookmarksDatabase;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Cloud;
import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.Shelf;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import cloudserver.CloudServer;

/** The rules the cloud jobs rest on, where the jobs alone would not see them broken. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aRefusedAddressOrANon200ReplyFallsBackToTheNextAddress() throws Exception {
        CloudServer server = Cloud.start(folder.getRoot());
        Context context = RuntimeEnvironment.getApplication();
        int closedPort;
        // Port 0 asks for any free port; closing the socket before use leaves nothing listening
        // there, so the first address is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        List<NameValuePair> message = new ArrayList<>();
        // The server records each message as "email bookid code: message", which the last
        // assertion reads back.
        for (String[] field : new String[][]{{"action", "message"}, {"email", CloudServer.DEFAULT_EMAIL},
                {"token", CloudServer.DEFAULT_TOKEN}, {"bookid", "--message--"}, {"code", "0"}, {"message", "hi"}}) {
            message.add(new BasicNameValuePair(field[0], field[1]));
        }
        String[] preferred = new String[1];
        // Addresses are tried in order: the refused one, then the server's "elsewhere/" path,
        // which is expected to fail with a non-200 status, then the plain server address. The
        // consumer records whichever address succeeded.
        HttpResponse reply = CloudStaticFunctions.performTransactionWithFallback("books.php", message, context,
                "http://localhost:" + closedPort + "/cloud/", new String[]{server.url() + "elsewhere/", server.url()},
                url -> preferred[0] = url, () -> false);
        assertEquals(200, reply.getStatusLine().getStatusCode());
        // Only the address that answered 200 is reported as preferred.
        assertEquals(server.url(), preferred[0]);
        // A single entry shows the message arrived once, with no duplicate from the failed
        // attempts.
        assertEquals(Arrays.asList(CloudServer.DEFAULT_EMAIL + " --message-- 0: hi"), server.messages);
    }

    @Test
    public void aKnownBookIsFetchedAgainOnlyWhenTheCloudCopyIsNewerAndIsSecuredWhenBought() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File local = folder.newFolder(), cloud = folder.newFolder();
        // Shelf.open returns the book's shelf id, which is kept to tell whether a book was stored
        // again.
        int changedId = Shelf.open(Uri.fromFile(book("Changed", "2020-01-01T00:00:00Z").write(local, "c.epub")));
        int sameId = Shelf.open(Uri.fromFile(book("Same", "2020-01-01T00:00:00Z").write(local, "s.epub")));
        int unreadId = Shelf.open(Uri.fromFile(book("Unread", "2020-01-01T00:00:00Z").write(local, "u.epub")));
        // Unread starts at 42 percent locally; its cloud entry has no location, which is expected
        // to reset it to "0".
        EpubDatabase.getInstance(context).setEpubPercent(42, "urn:rule:Unread");
        // Only Changed has a later modified time in the cloud; Same and Unread match their local
        // copies and must not be fetched again.
        book("Changed, second edition", "2021-06-01T00:00:00Z").write(cloud, "c.epub");
        book("Same", "2020-01-01T00:00:00Z").write(cloud, "s.epub");
        book("Unread", "2020-01-01T00:00:00Z").write(cloud, "u.epub");
        // This file beside s.epub is expected to end up as Same's purchase URL.
        Files.write(new File(cloud, "s.epub.buyurl").toPath(), "https://shop.localhost/same".getBytes());
        CloudServer server = Cloud.start(cloud);
        Map<String, Object> position = new LinkedHashMap<>();
        // A location of 42.5 is expected to be stored as percent "43", so the half rounds up.
        position.put("location", "42.5");
        server.accounts.get(CloudServer.DEFAULT_EMAIL).positions.put("urn:rule:Same", position);
        server.accounts.get(CloudServer.DEFAULT_EMAIL).positions.put("urn:rule:Unread", new LinkedHashMap<>()); // location: null

        boolean[] done = new boolean[1];
        CloudBookRetrievalTask.start(new CloudBookRetrievalTask.DownloadParams(context, Cloud.prefs(),
                CloudServer.DEFAULT_EMAIL, CloudServer.DEFAULT_TOKEN, "rules") {
            // super runs first so the task's usual success handling still happens before the flag
            // that the poll waits on is set.
            @Override
            protected void onDownloadSucceeded(int downloadedCount, String tag) {
                super.onDownloadSucceeded(downloadedCount, tag);
                done[0] = true;
            }
        });
        AppDriver.until("the retrieval", () -> done[0]);

        EpubRecord changed = stored("urn:rule:Changed"), same = stored("urn:rule:Same");
        assertEquals("Changed, second edition", changed.getTitle());
        // A new id means Changed was stored as a fresh row; a total of 3 rows shows that the old
        // one did not remain beside it.
        assertNotEquals(changedId, changed.getBookId());
        assertEquals(3, Shelf.count("EPUB_TABLE"));
        assertEquals(sameId, same.getBookId());
        assertEquals("https://shop.localhost/same", same.getPurchaseUrl());
        assertEquals("43", EpubDatabase.getInstance(context).getEpubPercent(String.valueOf(sameId)));
        assertEquals("0", EpubDatabase.getInstance(context).getEpubPercent(String.valueOf(unreadId)));
        try (FileInputStream in = new FileInputStream(same.getFileName())) {
            // A zip file starts with the byte 'P', so any other first byte shows the bought copy
            // was rewritten when secured.
            assertNotEquals('P', in.read());                                     // no longer a plain zip
        }
    }

    @Test
    public void marksWithTheSameIdKeepTheNewerCopyOnEachSide() throws Exception {
        CloudServer.Account ann = Cloud.loggedIn(Cloud.start(folder.getRoot()), "ann@localhost");
        Context context = RuntimeEnvironment.getApplication();
        String book = "urn:uuid:test-book-1", locid = "{\"pageinfo\":{\"spine\":0,\"page\":0,\"pagesInChapter\":1}}";
        // One row for each case: cloud newer, local newer, and equal times.
        String[][] marks = {    // id, note here, time here, note in the cloud, time in the cloud
                {"cloud-newer", "old here", "2020-01-01 00:00:00", "newer in the cloud", "2021-01-01 00:00:00"},
                {"here-newer", "newer here", "2021-01-01 00:00:00", "old in the cloud", "2020-01-01 00:00:00"},
                {"same-time", "here", "2020-01-01 00:00:00", "cloud", "2020-01-01 00:00:00"}};
        Map<String, Object> cloud = new LinkedHashMap<>();
        for (String[] m : marks) {
            // Each local mark gets the same id as its cloud twin, so the two sides clash by
            // markid.
            BookmarksDatabase.getInstance(context).insertBookmark(m[0], book, locid, null, 0, m[1], m[2]);
            Map<String, Object> mark = new LinkedHashMap<>();
            mark.put("markid", m[0]);
            mark.put("locid", locid);
            mark.put("note", m[3]);
            mark.put("tm", m[4]);
            cloud.put(m[0], mark);
        }
        // The account's marks for a book are a map keyed by markid.
        ann.marks.put(book, cloud);

        CloudAnnotGetTask.start(new CloudAnnotGetTask.CloudAnnotGetParams(context, Cloud.prefs(), book));
        // The newer local note going up is the last change expected, so the poll waits for it
        // before settling.
        AppDriver.until("the newer local note to go up", () -> CloudMarksTest.notes(ann).contains("newer here"));
        Cloud.settle();
        // Each cloud mark keeps the newer note; on equal times the cloud keeps "cloud", so a tie
        // overwrites neither side.
        assertEquals("[newer in the cloud, newer here, cloud]", CloudMarksTest.notes(ann));
        TreeSet<String> here = new TreeSet<>();
        try (Cursor c = BookmarksDatabase.getInstance(context).queryBookmarkSummaries(book)) {
            while (c.moveToNext()) {
                // Column 2 of the summaries holds the note; the TreeSet sorts the notes, so the
                // check does not depend on cursor order.
                here.add(c.getString(2));
            }
        }
        // Locally, same-time keeps "here": the tie is left as it is on both sides.
        assertEquals("[here, newer here, newer in the cloud]", here.toString());
    }

    private static Epubs book(String title, String modified) {
        Epubs book = new Epubs();
        book.title = title;
        // The id uses the title up to the first comma, so "Changed, second edition" keeps
        // urn:rule:Changed and matches the local copy.
        book.identifier = "urn:rule:" + title.split(",")[0];
        book.modified = modified;
        return book;
    }

    private static EpubRecord stored(String dcIdentifier) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Looks up the stored record by its DC identifier, filling a new EpubRecord.
        return EpubDatabase.getInstance(context).loadEpub(new EpubRecord(context), "WHERE DC_IDENTIFIER = ?",
                new String[]{dcIdentifier});
    }
}
