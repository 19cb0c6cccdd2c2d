/*
 * Writes a small EPUB zip from its public fields. The zip holds a stored mimetype entry first, a
 * container file pointing at OEBPS/content.opf, the package document, one XHTML file per chapters
 * entry, and either an EPUB 3 nav document or an EPUB 2 NCX. Fields can be changed between calls,
 * so one instance can write the same file again with new text or a new identifier. opf, nav and
 * ncx all number chapters from 1, so ids ch1, ch2 and so on match the file names that write
 * produces.
 */
package com.sysalin.testsupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds small EPUB 2 (NCX) and EPUB 3 (nav) files for tests. */
public final class Epubs {
    public String title = "A Small Book", author = "Ann Author", publisher = "Test Press";
    /**
     * identifier goes into both dc:identifier and the NCX dtb:uid, so changing it makes a distinct
     * book in either format.
     */
    public String identifier = "urn:uuid:test-book-1", modified = "2020-01-01T00:00:00Z";
    /**
     * epub3 decides the nav or NCX file, the package version (3.0 or 2.0) and the spine's toc
     * attribute. fixedLayout adds the pre-paginated rendition meta.
     */
    public boolean epub3 = true, fixedLayout = false;
    /**
     * Each string becomes the single paragraph after an h1 "Chapter n". Two entries give ch1.xhtml
     * and ch2.xhtml.
     */
    public String[] chapters = {"The first chapter text.", "The second chapter text."};

    /**
     * FileOutputStream truncates an existing file, so writing again under the same name replaces
     * the book.
     */
    public File write(File dir, String name) throws IOException {
        File file = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry first = new ZipEntry("mimetype");
            // An EPUB container needs mimetype first and uncompressed. A STORED entry needs its
            // size and CRC set before putNextEntry, or ZipOutputStream throws.
            first.setMethod(ZipEntry.STORED);
            first.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            first.setCrc(crc.getValue());
            zip.putNextEntry(first);
            // This entry is closed by the putNextEntry call inside the following put.
            zip.write(mimetype);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
                    + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            put(zip, "OEBPS/content.opf", opf());
            for (int i = 0; i < chapters.length; i++) {
                // The body always holds h1 then p, so paragraph text sits at element path /4/4
                // within each chapter.
                put(zip, "OEBPS/ch" + (i + 1) + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Chapter " + (i + 1)
                        + "</title></head><body><h1>Chapter " + (i + 1) + "</h1><p>" + chapters[i]
                        + "</p></body></html>");
            }
            // Only one navigation file is written, and opf adds the matching manifest item.
            put(zip, epub3 ? "OEBPS/nav.xhtml" : "OEBPS/toc.ncx", epub3 ? nav() : ncx());
        }
        return file;
    }

    private String opf() {
        StringBuilder items = new StringBuilder(), refs = new StringBuilder();
        for (int i = 1; i <= chapters.length; i++) {
            items.append("<item id=\"ch").append(i).append("\" href=\"ch").append(i)
                    .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            refs.append("<itemref idref=\"ch").append(i).append("\"/>");
        }
        // In EPUB 3 the nav item is marked by properties="nav". In EPUB 2 the spine's toc="ncx"
        // refers to this item's id.
        items.append(epub3 ? "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                : "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>");
        // The unique-identifier attribute names the id "bookid", which is given to dc:identifier
        // below.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\""
                + " version=\"" + (epub3 ? "3.0" : "2.0") + "\" unique-identifier=\"bookid\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<dc:identifier id=\"bookid\">" + identifier + "</dc:identifier>"
                + "<dc:title>" + title + "</dc:title><dc:creator>" + author + "</dc:creator>"
                + "<dc:publisher>" + publisher + "</dc:publisher><dc:language>en</dc:language>"
                + "<meta property=\"dcterms:modified\">" + modified + "</meta>"
                + (fixedLayout ? "<meta property=\"rendition:layout\">pre-paginated</meta>" : "")
                + "</metadata><manifest>" + items + "</manifest>"
                + "<spine" + (epub3 ? "" : " toc=\"ncx\"") + ">" + refs + "</spine></package>";
    }

    private String nav() {
        StringBuilder list = new StringBuilder();
        for (int i = 1; i <= chapters.length; i++) {
            // The links target the same chN.xhtml names as the manifest, with labels that repeat
            // each chapter's heading.
            list.append("<li><a href=\"ch").append(i).append(".xhtml\">Chapter ").append(i).append("</a></li>");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\""
                + " xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>Contents</title></head><body>"
                + "<nav epub:type=\"toc\"><ol>" + list + "</ol></nav></body></html>";
    }

    private String ncx() {
        StringBuilder points = new StringBuilder();
        for (int i = 1; i <= chapters.length; i++) {
            // playOrder follows the chapter number, so the NCX order matches the spine.
            points.append("<navPoint id=\"np").append(i).append("\" playOrder=\"").append(i)
                    .append("\"><navLabel><text>Chapter ").append(i).append("</text></navLabel><content src=\"ch")
                    .append(i).append(".xhtml\"/></navPoint>");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\""
                + " version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\"" + identifier + "\"/></head>"
                + "<docTitle><text>" + title + "</text></docTitle><navMap>" + points + "</navMap></ncx>";
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        // New entries use the stream's default DEFLATED method, so no size or CRC is needed here,
        // unlike mimetype.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
