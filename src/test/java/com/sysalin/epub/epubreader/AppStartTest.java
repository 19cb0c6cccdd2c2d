/*
 * Drives the app from MainActivity under Robolectric, the way a launcher or a file manager starts
 * it. The first test opens a generated EPUB by ACTION_VIEW, checks that this goes straight to
 * ReadActivity, then starts from the launcher and waits for the shelf to list that book. The
 * second rewinds the live library database to look like version 6 and checks that the next start
 * upgrades it. Both rely on AppDriver handing over, one at a time, the intents the app started.
 */
package com.sysalin.epub.epubreader;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.library.read.ReadActivity;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.Shelf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void launcherReachesTheBookshelfWithAnImportedBook() throws Exception {
        // Epubs writes a small generated EPUB into the per-test temporary folder, so no file
        // outlives the test.
        File epub = new Epubs().write(folder.getRoot(), "small.epub");
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(epub), "application/epub+zip");
        Robolectric.buildActivity(MainActivity.class, open).setup();
        // A book opened from a file goes to the reader, not to the shelf, so the first intent the
        // app started must name ReadActivity.
        assertEquals(ReadActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // This second start finds the book imported above in the same database.
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        EpubBookListActivity shelf = AppDriver.launchNext(EpubBookListActivity.class);
        // The shelf text is checked through AppDriver.until rather than once, because the listing
        // may appear only after setup returns.
        AppDriver.until("the shelf to list the book",
                () -> AppDriver.texts(shelf.getWindow().getDecorView()).contains("cover: A Small Book"));
    }

    /** The library of an old version of the app (database version 6) is brought up to date at the start. */
    @Test
    public void anOlderLibraryIsUpgradedAtTheStart() throws Exception {
        // getInstance yields the database at its current schema; the steps below strip what the
        // upgrade from version 6 is expected to add back.
        EpubDatabase current = EpubDatabase.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = current.getWritableDatabase();
        for (String table : new String[]{"GROUP_NAMES_TABLE", "EPUB_GROUPS_TABLE", "BOOKMARKS_STACK_TABLE"}) {
            db.execSQL("DROP TABLE " + table);
        }
        db.execSQL("ALTER TABLE EPUB_TABLE DROP COLUMN PERCENT");
        db.execSQL("ALTER TABLE EPUB_TABLE DROP COLUMN DEL_TIME");
        db.setVersion(6);
        // The static instance is cleared after close, so the next getInstance has no cached object
        // to return and opens the file afresh at version 6.
        current.close();
        ReflectionHelpers.setStaticField(EpubDatabase.class, "instance", null);

        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        AppDriver.launchNext(EpubBookListActivity.class);
        // After the upgrade, exactly one row of the recreated GROUP_NAMES_TABLE must have
        // SHOW_BOOKS = 1.
        assertEquals(1, Shelf.count("GROUP_NAMES_TABLE WHERE SHOW_BOOKS = 1"));
    }
}
