package com.sysalin.epub.epubreader;

import android.content.Intent;
import android.net.Uri;

import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.testsupport.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app in its host, Robolectric, the way a launcher does, and prints what the bookshelf
 * shows: `mvn -q test -Dtest=AppStart`. With -Depubs=a.epub,b.epub it first opens those files as
 * a file manager would (ACTION_VIEW of application/epub+zip). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        for (String path : System.getProperty("epubs", "").split(",")) {
            if (!path.isEmpty()) {
                Uri uri = Uri.fromFile(new File(path).getAbsoluteFile());
                System.out.println("opening " + uri);
                Robolectric.buildActivity(MainActivity.class,
                        new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/epub+zip")).setup();
                System.out.println("the app started " + AppDriver.nextStarted().getComponent().getShortClassName());
            }
        }
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        System.out.println("splash shown, waiting for the bookshelf");
        EpubBookListActivity shelf = AppDriver.launchNext(EpubBookListActivity.class);
        AppDriver.until("the shelf to settle", () -> true);
        System.out.println("The bookshelf shows:\n" + AppDriver.texts(shelf.getWindow().getDecorView()));
    }
}
