/*
 * Starts from the launcher, opens Help from the shelf's menu, and checks the page and menu of
 * HelpActivity. The page is loaded with about.html as its history URL and carries the app's
 * version in place of a placeholder. Its action bar menu must show and start the shop list and
 * cloud access screens.
 */
package com.sysalin.epub.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.library.cloud1.CloudAccessActivity;
import com.sysalin.library.opds.OpdsShopsListActivity;
import com.sysalin.testsupport.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpFromTheShelfShowsTheVersionAndItsMenuOpensShopsAndCloudAccess() {
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        EpubBookListActivity shelf = AppDriver.launchNext(EpubBookListActivity.class);
        // Help is reached as a user would, through the shelf's menu item.
        shadowOf(shelf).clickMenuItem(R.id.action_help);
        HelpActivity help = AppDriver.launchNext(HelpActivity.class);

        ShadowWebView.LoadDataWithBaseURL page =
                shadowOf((WebView) help.findViewById(R.id.helpwebview)).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/www/help/about.html", page.historyUrl);
        // The page data must contain the version line and no VERSION_PLACEHOLDER, so the
        // placeholder was substituted before loading.
        assertTrue(page.data, page.data.contains("<p>Version 2.64 (149)</p>") && !page.data.contains("VERSION_PLACEHOLDER"));

        Menu menu = new RoboMenu(help); // the action bar's menu, as the system builds it
        help.onCreateOptionsMenu(menu);
        // Both items must be visible once the menu is built, not only present.
        assertTrue(menu.findItem(R.id.action_opds).isVisible() && menu.findItem(R.id.action_cloud_access).isVisible());
        shadowOf(help).clickMenuItem(R.id.action_opds);
        // Each click is checked by the next intent the app started, so the two clicks must be
        // checked in this order.
        assertEquals(OpdsShopsListActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        shadowOf(help).clickMenuItem(R.id.action_cloud_access);
        assertEquals(CloudAccessActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }
}
