package com.sysalin.epub.epubreader;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.library.read.ReadActivity;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Epubs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void launcherReachesTheBookshelfWithAnImportedBook() throws Exception {
        File epub = new Epubs().write(folder.getRoot(), "small.epub");
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(epub), "application/epub+zip");
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals(ReadActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        EpubBookListActivity shelf = AppDriver.launchNext(EpubBookListActivity.class);
        AppDriver.until("the shelf to list the book",
                () -> AppDriver.texts(shelf.getWindow().getDecorView()).contains("cover: A Small Book"));
    }
}
