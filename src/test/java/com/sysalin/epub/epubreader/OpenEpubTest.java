package com.sysalin.epub.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;

import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.LocalServer;
import com.sysalin.testsupport.Reading;
import com.sysalin.testsupport.Shelf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/** An EPUB opened from outside by a file://, content:// or http:// link. */
@RunWith(RobolectricTestRunner.class)
public class OpenEpubTest {
    /**
     * A fresh folder for each test, deleted afterwards, holds every EPUB the test writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    /**
     * Writes a minimal EPUB file with the given title. Its identifier is urn:uuid: plus the file
     * name, e.g. urn:uuid:a.epub, so it differs for every file name used here.
     */
    private File epub(String title, String name) throws Exception {
        Epubs book = new Epubs();
        book.title = title;
        book.identifier = "urn:uuid:" + name;
        return book.write(folder.getRoot(), name);
    }

    @Test
    public void opensFileContentAndHttpLinksInTheReader() throws Exception {
        assertEquals("From A File", Shelf.book(Shelf.open(Uri.fromFile(epub("From A File", "a.epub")))).getTitle());

        Uri content = Uri.parse("content://com.example.mail.attachments/1/b.epub");
        File b = epub("From A Mail", "b.epub");
        // Robolectric's shadow resolver hands out this stream when the app opens the content URI,
        // so the app reads b.epub's bytes through that URI.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new FileInputStream(b));
        assertEquals("From A Mail", Shelf.book(Shelf.open(content)).getTitle());

        // The local server serves the book's bytes at /books/c.epub with the EPUB media type.
        // Try-with-resources closes the server even when an assertion fails.
        try (LocalServer web = new LocalServer()) {
            web.put("/books/c.epub", "application/epub+zip", Files.readAllBytes(epub("From The Web", "c.epub").toPath()));
            EpubRecord book = Shelf.book(Shelf.open(Uri.parse(web.url("/books/c.epub"))));
            assertEquals("From The Web", book.getTitle());
            // The stored URI is the web link itself.
            assertEquals(web.url("/books/c.epub"), book.getUri());
        }
    }

    @Test
    public void theSameBookOpenedAgainReplacesTheStoredOne() throws Exception {
        File file = epub("Twice", "twice.epub");
        EpubRecord first = Shelf.book(Shelf.open(Uri.fromFile(file)));
        Uri content = Uri.parse("content://com.example.mail.attachments/2/twice.epub");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new FileInputStream(file));
        EpubRecord second = Shelf.book(Shelf.open(content));
        // Only one row remains in EPUB_TABLE, and it belongs to the second load, since its URI is
        // the content URI.
        assertEquals(1, Shelf.count("EPUB_TABLE"));
        assertEquals(content.toString(), second.getUri());
        // The unzipped directory of the first load is gone, so replacing a book also removes its
        // extracted files.
        assertFalse(new File(first.getUnzippedDir()).exists());
    }

    @Test
    public void noEpubNoOpfOrNoBookAtTheLinkEndsInTheErrorMessage() throws Exception {
        // A file with an .epub name but plain text inside cannot be unzipped.
        File text = folder.newFile("notes.epub");
        Files.write(text.toPath(), "just some text".getBytes());
        assertError(Uri.fromFile(text), R.string.epub_error_unzip_failure, R.string.epub_error_no_container);

        // A zip with a mimetype entry and a container.xml whose rootfiles element is empty, so no
        // package file is named.
        File noOpf = Shelf.zip(new File(folder.getRoot(), "noopf.epub"), "mimetype", "application/epub+zip",
                "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
                        + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles/></container>");
        assertError(Uri.fromFile(noOpf), R.string.epub_error_unzip_failure, R.string.epub_error_no_opf_file);

        // The edited copy of the small book refers to ch9.xhtml wherever it referred to ch2.xhtml.
        File noChapter = Reading.edit(new Epubs().write(folder.getRoot(), "small.epub"), "nochapter.epub",
                "href=\"ch2.xhtml\"", "href=\"ch9.xhtml\"");                  // a chapter the zip lacks
        assertError(Uri.fromFile(noChapter), R.string.epub_error_unzip_failure, R.string.epub_error_cannot_process_spine_file);

        try (LocalServer web = new LocalServer()) {
            // Nothing was put on the server at /gone.epub, so the download is expected to end in
            // the bad-URL message.
            assertError(Uri.parse(web.url("/gone.epub")), R.string.epub_error_epub_download_failure, R.string.epub_error_bad_url);
        }
    }

    /**
     * Opens uri with the intent Shelf.view builds for it. Then checks the dialog's title and first
     * message line, that the activity closes without starting another screen, and that no book is
     * stored.
     */
    private void assertError(Uri uri, int title, int message) throws Exception {
        // Clears the dialog Robolectric remembers, so a dialog left from an earlier call cannot
        // satisfy the wait below.
        ShadowAlertDialog.reset();
        Activity main = Robolectric.buildActivity(MainActivity.class, Shelf.view(uri)).setup().get();
        AppDriver.until("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(title), shadowOf(dialog).getTitle().toString());
        // Only the first line of the message is compared; anything after the first newline is
        // ignored.
        assertEquals(main.getString(message), shadowOf(dialog).getMessage().toString().split("\n")[0]);
        // The activity finishes on its own; the test presses no dialog button.
        AppDriver.until("the dialog to close the activity", main::isFinishing);
        assertFalse(dialog.isShowing());
        // No reader was started for the failed link.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A failed open leaves EPUB_TABLE empty.
        assertEquals(0, Shelf.count("EPUB_TABLE"));
    }
}
