package com.sysalin.epub.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.sysalin.library.opds.OpdsShopsListActivity;
import com.sysalin.library.read.ReadActivity;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.LocalServer;
import com.sysalin.testsupport.Shops;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OPDSActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    @Test
    public void aShopIsBrowsedReopensWhereItWasLeftAndItsBookOpensInTheReader() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String top = server.url("/catalog.xml"), book = server.url("/books/small.epub");
            server.put("/books/small.epub", "application/epub+zip",
                    Files.readAllBytes(new Epubs().write(folder.getRoot(), "small.epub").toPath()));
            Shops.stored(top, "Test\nShop"); // a feed title over two lines
            Shops.stored("http://localhost/other.xml", "Other Shop");
            ActivityController<OpdsShopsListActivity> shops = Shops.openFromTheShelf();

            Shops.tap(shops.get(), "Test\nShop");
            OPDSActivity browser = AppDriver.launchNext(OPDSActivity.class);
            shops.pause().stop();
            WebView view = (WebView) browser.findViewById(R.id.opdswebview);
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
            assertEquals("file:///android_asset/www/opds/opdsbrowser.html", page.historyUrl);
            assertTrue(page.data, page.data.contains("shopName: \"Test\\u000aShop\",\n  shopUrl: \"" + top + "\",\n  breadcrumb: \"\","));
            // A page elsewhere opens in the browser, not beside the bridge.
            assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, top));
            assertEquals(Uri.parse(top), AppDriver.nextStarted().getData());

            // The page's part: it fetches the feed behind a wait dialog, reports a failed link,
            // records each place it shows, and hands a book's EPUB link over.
            Shops.page(view, "startWaitAnimationDialog");
            Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait.isShowing());
            Shops.page(view, "dismissWaitAnimationDialog");
            assertFalse(wait.isShowing());
            Shops.page(view, "error_dialog", "Catalogue problem", "No such catalogue");
            assertEquals("No such catalogue", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            String id = page.data.replaceAll("(?s).*shopId: (\\d+),.*", "$1");
            String place = "[{\"t\":\"Test Shop\",\"u\":\"" + top + "\"},{\"t\":\"Fiction\",\"u\":\"" + top + "?fiction\"}]";
            Shops.page(view, "opdsShopFeedback", id, place);
            Shops.page(view, "getEPUB", book);
            assertTrue(browser.isFinishing());

            Intent open = AppDriver.nextStarted();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(Uri.parse(book), open.getData());
            AppDriver.launch(open);
            Intent reader = AppDriver.nextStarted();
            assertEquals(ReadActivity.class.getName(), reader.getComponent().getClassName());
            assertEquals("A Small Book", AppDriver.title(String.valueOf(reader.getIntExtra("epub", -1))));

            // Back on the list, the shop comes first and opens where it was left; Back goes up
            // a level in the page, which closes the browser once at the top.
            shops.restart().resume();
            AppDriver.until("the visited shop to come first",
                    () -> AppDriver.texts(Shops.list(shops.get())).startsWith("Test\nShop\n"));
            Shops.tap(shops.get(), "Test\nShop");
            browser = AppDriver.launchNext(OPDSActivity.class);
            view = (WebView) browser.findViewById(R.id.opdswebview);
            assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains(
                    "breadcrumb: \"" + place.replace("\"", "\\\"") + "\","));
            browser.onBackPressed();
            assertEquals("javascript:OB.backupOneLevel()", shadowOf(view).getLastLoadedUrl());
            Shops.page(view, "cannotBackupOneLevel");
            assertTrue(browser.isFinishing());
        }
    }
}
