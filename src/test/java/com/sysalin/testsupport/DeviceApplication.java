package com.sysalin.testsupport;

import android.os.Environment;
import android.provider.Settings;

import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.library.cloud1.CloudAnnotGetTask;
import com.sysalin.library.cloud1.CloudBookRetrievalTask;

import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Semaphore;

/**
 * The app's own Application, on a device as real ones are: it has an ANDROID_ID, free storage
 * and Android's XML parser, which Robolectric's host lacks. robolectric.properties names this
 * class. Each test is a new process for the app, but the JVM keeps the app's statics from the
 * test before: the singletons that hold open files of that test are let go.
 */
public class DeviceApplication extends EpubReaderApplication {
    @Override
    public void onCreate() {
        newProcess();
        if (System.getProperty("applog") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // Android's own DOM, as on a device: its getElementById also matches plain "id" attributes.
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000); // 2 GB free
        super.onCreate();
    }

    private static void newProcess() {
        String[][] statics = {{"com.sysalin.epub.epubreader.EpubDatabase", "instance"},
                {"com.sysalin.epub.epubreader.EpubSearchRemover", "instance"},
                {"com.sysalin.epub.epubreader.CryptFilesManager", "instance"},
                {"com.sysalin.library.bookmark.BookmarksDatabase", "instance"},
                {"com.sysalin.library.bookmark.BookmarksDatabase", "database"},
                {"com.sysalin.library.search.SearchDatabase", "instance"},
                {"com.sysalin.library.search.SearchDatabase", "database"},
                {"com.sysalin.library.opds.OpdsShopsDatabase", "instance"},
                {"com.sysalin.library.opds.OpdsShopsDatabase", "writableDatabase"}};
        for (String[] field : statics) {
            try {
                ReflectionHelpers.setStaticField(Class.forName(field[0]), field[1], null);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // A task the test before left unfinished keeps no lock of the new process.
        for (Semaphore lock : new Semaphore[]{ReflectionHelpers.getStaticField(CloudBookRetrievalTask.class, "DOWNLOAD_LOCK"),
                ReflectionHelpers.getStaticField(CloudAnnotGetTask.class, "downloadLock")}) {
            lock.drainPermits();
            lock.release();
        }
    }
}
