/*
 * Checks that a book with a purchase URL is kept encrypted on disk and is still read as plain
 * text. One test leaves a plain file under app_epubfiles/<id>/ with its record, as older installs
 * did, and expects the shelf's start to move and encrypt it. The other imports a book, gives it a
 * purchase URL, and calls CryptConvertTask.secureEpub itself. Both decrypt the stored file with
 * CryptFilesManager's cipher to compare it with the original bytes. They then open the book in the
 * reader and check that chapters are encrypted on disk yet served as plain text.
 */
package com.sysalin.epub.epubreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.library.search.ChapterSegmenter;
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

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.crypto.CipherInputStream;

/** Purchased books are kept encrypted and are still read. */
@RunWith(RobolectricTestRunner.class)
public class CryptConvertTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    @Test
    public void aPurchasedBookInTheOldStoreIsEncryptedAtStartAndStillRead() throws Exception {
        Epubs epub = new Epubs();
        // epub3 = false builds an EPUB 2 book with an NCX, which the contents page check at the
        // end relies on.
        epub.epub3 = false;
        byte[] plain = Files.readAllBytes(epub.write(folder.getRoot(), "bought.epub").toPath());
        // What an older version left: the book's file under app_epubfiles/<id>/ and its record.
        Context app = RuntimeEnvironment.getApplication();
        EpubRecord old = new EpubRecord(app);
        // The id returned by insertEpub names the book's directory, so the record has to exist
        // before the file is written.
        int id = EpubDatabase.getInstance(app).insertEpub(old);
        File oldFile = new File(app.getDir("epubfiles", Context.MODE_PRIVATE), id + "/bought.epub");
        oldFile.getParentFile().mkdirs();
        Files.write(oldFile.toPath(), plain);
        // Setting a purchase URL is what marks the book as bought and so subject to encryption.
        old.setFileName(oldFile.getPath()).setPurchaseUrl("https://shop.localhost/bought");
        EpubDatabase.getInstance(app).updateEpub(old, false);

        // Starting the shelf is the only step taken before the checks below, so the shelf's start
        // must have done the conversion.
        EpubBookListActivity shelf = Shelf.start();
        File stored = new File(Shelf.book(id).getFileName());
        // The old per-book directory under app_epubfiles is gone once the file has been moved.
        assertFalse(oldFile.getParentFile().exists());
        // An EPUB is a ZIP file, and ZIP files start with the bytes "PK". ISO-8859-1 maps each
        // byte to one char, so this checks that the first two stored bytes are no longer that
        // header.
        assertFalse(new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1").startsWith("PK"));
        // Decrypting the stored file must give back the original bytes exactly.
        assertArrayEquals(plain, decrypted(stored));

        Reading r = Reading.fromShelf(shelf, id);
        File chapter = new File(r.dir(), "OEBPS/ch1.xhtml");
        // The extracted chapter differs from its own decryption, so it is kept encrypted on disk.
        assertFalse(new String(decrypted(chapter), "UTF-8").equals(new String(Files.readAllBytes(chapter.toPath()), "UTF-8")));
        // The reader's fetch still returns the chapter's plain markup.
        assertTrue(r.fetch("file://" + chapter).contains("<p>The first chapter text.</p>"));
        // Search parses chapters through ChapterSegmenter, so it too must see the decrypted title.
        assertEquals("Chapter 1", new ChapterSegmenter(chapter.getPath(), false).getTitle().trim()); // what search reads
        r.shows(0, false);
        shadowOf(r.activity).clickMenuItem(R.id.action_toc);
        // The contents page is built from the encrypted files as well; ending in </html> shows
        // that the whole page came through.
        ActivityController<TocActivity> contents = r.visit(TocActivity.class);
        String toc = shadowOf((WebView) contents.get().findViewById(R.id.helpwebview)).getLastLoadDataWithBaseURL().data;
        assertTrue(toc, toc.contains("href=\"TOC?r=ch2.xhtml\">Chapter 2</a>") && toc.trim().endsWith("</html>"));
    }

    @Test
    public void aStoredBookThatGetsAPurchaseUrlIsEncryptedAndStillRead() throws Exception {
        File link = new Epubs().write(folder.getRoot(), "bought.epub");
        byte[] plain = Files.readAllBytes(link.toPath());
        int id = Shelf.open(Uri.fromFile(link));
        EpubRecord book = Shelf.book(id);
        // Before a purchase URL is set, the imported file is stored as plain bytes.
        assertArrayEquals(plain, Files.readAllBytes(Paths.get(book.getFileName())));
        // CloudBookRetrievalTask does this when the cloud gives a stored book a purchase URL; the
        // test does it here as that task does.
        book.setPurchaseUrl("https://shop.localhost/bought");
        // This mirrors the cloud's path; secureEpub reports success with true.
        assertTrue(CryptConvertTask.secureEpub(RuntimeEnvironment.getApplication(), book, EpubDatabase.getInstance(RuntimeEnvironment.getApplication())));
        assertArrayEquals(plain, decrypted(new File(book.getFileName())));

        Reading r = Reading.fromShelf(Shelf.start(), id);
        File chapter = new File(r.dir(), "OEBPS/ch1.xhtml");
        // After conversion, the chapter text no longer appears in the file on disk.
        assertFalse(new String(Files.readAllBytes(chapter.toPath()), "UTF-8").contains("The first chapter text."));
        assertTrue(r.fetch("file://" + chapter).contains("<p>The first chapter text.</p>"));
    }

    /**
     * Reads the whole file through a CipherInputStream built from the app's decryption cipher; the
     * false argument is passed as the app's code passes it here.
     */
    private static byte[] decrypted(File file) throws Exception {
        return new CipherInputStream(new FileInputStream(file), CryptFilesManager.getInstance().createDecryptionCipher(false)).readAllBytes();
    }
}
