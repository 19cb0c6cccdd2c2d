/*
 * Imports generated EPUBs through the shelf and checks what parsing stores in each book's record.
 * The checks cover creator, publisher, layout, chapter names taken from the NCX (EPUB 2) or the
 * nav (EPUB 3), the contents page written for the reader, a meta's content attribute, and the
 * cover thumbnail. Each book is written to the temporary folder and opened as a file manager
 * would, and the record is read back from the library.
 */
package com.sysalin.epub.epubreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.Reading;
import com.sysalin.testsupport.Shelf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The OPF and TOC rules of an imported book: EPUB 2 with an NCX, EPUB 3 with a nav, the layout, the cover. */
@RunWith(RobolectricTestRunner.class)
public class EpubParsingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    /**
     * The file is named after the identifier, so books with different identifiers in one test
     * never share a file.
     */
    private EpubRecord open(Epubs epub) throws Exception {
        return Shelf.book(Shelf.open(Uri.fromFile(epub.write(folder.getRoot(), epub.identifier + ".epub"))));
    }

    @Test
    public void epub2TakesItsChapterNamesAndContentsPageFromTheNcx() throws Exception {
        Epubs epub = new Epubs();
        epub.epub3 = false;
        epub.identifier = "two";
        EpubRecord book = open(epub);
        assertEquals("Ann Author", book.getCreator());
        assertEquals("Test Press", book.getPublisher());
        // Without fixedLayout, the imported EPUB 2 book gets layout 1; the EPUB 3 test below
        // expects 2 with fixedLayout set.
        assertEquals(1, book.getLayout());
        assertArrayEquals(new String[]{"Chapter 1", "Chapter 2"}, chapters(book));
        assertEquals("file:///android_asset/TOC/toc.ncx", book.getTocBaseUrl());
        String toc = new String(Files.readAllBytes(new File(book.getTocFilePath()).toPath()));
        assertTrue(toc, toc.contains("href=\"TOC?r=ch2.xhtml\"") && toc.contains("toc-ltr.css"));
    }

    @Test
    public void epub3TakesThemFromTheNavAndKeepsAFixedLayout() throws Exception {
        Epubs epub = new Epubs();
        epub.fixedLayout = true;
        epub.identifier = "three";
        EpubRecord book = open(epub);
        // A fixed layout declared in the EPUB 3 package is kept as layout 2.
        assertEquals(2, book.getLayout());
        assertArrayEquals(new String[]{"Chapter 1", "Chapter 2"}, chapters(book));
        assertEquals("file:///android_asset/TOC/nav.xhtml", book.getTocBaseUrl());
        String toc = new String(Files.readAllBytes(new File(book.getTocFilePath()).toPath()));
        assertTrue(toc, toc.contains("href=\"TOC?r=ch2.xhtml\""));
    }

    @Test
    public void anEmptyMetaGivesItsContentAttribute() throws Exception {
        Epubs epub = new Epubs();
        epub.identifier = "meta";
        // Reading.edit copies the book into meta.epub, replacing the first string with the second,
        // so the modified meta has no text but a content attribute.
        File file = Reading.edit(epub.write(folder.getRoot(), "plain.epub"), "meta.epub",
                "<meta property=\"dcterms:modified\">2020-01-01T00:00:00Z</meta>",
                "<meta property=\"dcterms:modified\" content=\"2021-02-03T04:05:06Z\"/>");
        // The record's modified value must come from that content attribute.
        assertEquals("2021-02-03T04:05:06Z", Shelf.book(Shelf.open(Uri.fromFile(file))).getModified());
    }

    @Test
    public void theCoverBecomesAThumbnail() throws Exception {
        // coveredEpub builds a book with a cover image titled "Covered", so the import has a cover
        // to render.
        EpubRecord book = Shelf.book(Shelf.open(Uri.fromFile(Shelf.coveredEpub(new File(folder.getRoot(), "c.epub"), "Covered"))));
        File thumbnail = new File(Uri.parse(book.getCoverPicture()).getPath());
        // The thumbnail is written as img_front.png beside the stored book, and the record holds
        // it as a URI.
        assertEquals(new File(new File(book.getFileName()).getParentFile(), "img_front.png"), thumbnail);
        assertTrue(thumbnail.length() > 0);
    }

    /**
     * Chapter names are listed in spine order, so the expected arrays also check their order.
     */
    private static String[] chapters(EpubRecord book) {
        return book.getSpineItems().stream().map(EpubBook.SpineItem::getChapter).toArray(String[]::new);
    }
}
