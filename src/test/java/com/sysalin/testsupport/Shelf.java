package com.sysalin.testsupport;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.MainActivity;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.library.read.ReadActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Bookshelf steps as a user takes them: open an EPUB from a link, start the app, read the store. */
public final class Shelf {
    private Shelf() { }

    /** Opens the link as a file manager or browser would; returns the id the reader is started with. */
    public static int open(Uri uri) {
        Robolectric.buildActivity(MainActivity.class, view(uri)).setup();
        Intent read = AppDriver.nextStarted();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        return read.getIntExtra("epub", -1);
    }

    /** Opens a new small EPUB of this title (also its identifier), written into the folder. */
    public static int open(File folder, String title) throws IOException {
        Epubs epub = new Epubs();
        epub.title = title;
        epub.identifier = title;
        return open(Uri.fromFile(epub.write(folder, title + ".epub")));
    }

    public static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/epub+zip");
    }

    /** Starts the app from the launcher and returns the shelf that follows the splash. */
    public static EpubBookListActivity start() {
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return AppDriver.launchNext(EpubBookListActivity.class);
    }

    /** The stored book with this id, or null. */
    public static EpubRecord book(int id) throws Exception {
        return EpubDatabase.getInstance(RuntimeEnvironment.getApplication())
                .loadEpub(new EpubRecord(RuntimeEnvironment.getApplication()), "WHERE _id = ?",
                        new String[]{String.valueOf(id)});
    }

    /** Creates, starts and resumes the activity the app asked for, and keeps its lifecycle at hand. */
    public static <T extends Activity> ActivityController<T> launchNext(Class<T> type) {
        Intent intent = AppDriver.nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The gallery cover of the book with this title, once the shelf shows it. */
    public static View cover(Activity shelf, String title) {
        AppDriver.until("the cover of " + title, () -> find(shelf.getWindow().getDecorView(), R.id.cover_image, title) != null);
        return find(shelf.getWindow().getDecorView(), R.id.cover_image, title);
    }

    /** Turns the looper until the views under this one are laid out anew. */
    public static void settle(View view) {
        AppDriver.until("the screen to be laid out", () -> !needsLayout(view));
    }

    private static boolean needsLayout(View view) {
        if (view.getVisibility() == View.GONE) {
            return false;
        }
        if (view.isLayoutRequested()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (needsLayout(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The shown view with this id in the list or gallery item that shows this name. */
    public static View find(View view, int id, String name) {
        if (view.getId() == id && view.isShown()) {
            View row = view;
            while (!(row.getParent() instanceof AdapterView || row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            if (("\n" + AppDriver.texts(row)).contains("\n" + name + "\n") || AppDriver.texts(row).contains(": " + name + "\n")) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** How many rows the app's store holds in this table (and condition). */
    public static int count(String tableAndWhere) {
        try (Cursor c = EpubDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM " + tableAndWhere, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** An EPUB 2 of one chapter whose cover (named by meta name="cover") is a 600 x 800 PNG. */
    public static File coveredEpub(File file, String title) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB), "png", png);
        return zip(file, "mimetype", "application/epub+zip",
                "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
                        + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile"
                        + " full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
                "content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\""
                        + " unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                        + "<dc:identifier id=\"id\">" + title + "</dc:identifier><dc:title>" + title + "</dc:title>"
                        + "<meta name=\"cover\" content=\"pic\"/></metadata><manifest>"
                        + "<item id=\"pic\" href=\"images/front.png\" media-type=\"image/png\"/>"
                        + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                        + "<spine><itemref idref=\"c1\"/></spine></package>",
                "c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Text</p></body></html>",
                "images/front.png", png.toByteArray());
    }

    /** A zip of the given entries: name, content (a String or bytes), name, content, ... */
    public static File zip(File file, Object... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1]
                        : ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}
