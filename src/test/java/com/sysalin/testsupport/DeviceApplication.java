package com.sysalin.testsupport;

import android.os.Environment;
import android.provider.Settings;

import com.sysalin.epub.epubreader.EpubReaderApplication;

import org.robolectric.shadows.ShadowStatFs;

/**
 * The app's own Application, on a device as real ones are: it has an ANDROID_ID, free storage
 * and Android's XML parser, which Robolectric's host lacks. robolectric.properties names this
 * class.
 */
public class DeviceApplication extends EpubReaderApplication {
    @Override
    public void onCreate() {
        if (System.getProperty("applog") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // Android's own DOM, as on a device: its getElementById also matches plain "id" attributes.
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 1000000, 500000, 500000); // 2 GB free
        super.onCreate();
    }
}
