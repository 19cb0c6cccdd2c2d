/*
 * Tests the OPDS shop list screen: listing stored shops, adding one from a feed on a LocalServer,
 * deleting with a confirm, one message for each failed add, and that the OpdsResources numbers
 * match their resources. The Shops helper stores shops, opens the list from the shelf and adds an
 * address. AppDriver.texts joins the list's visible text with newlines, and the assertions search
 * that string.
 */
package com.sysalin.library.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.sysalin.epub.epubreader.R;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.LocalServer;
import com.sysalin.testsupport.Shops;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OpdsShopsTest {


    @Test
    public void theShopListShowsTheStoredShopsLastVisitedFirst() throws Exception {
        Shops.stored("http://localhost/first.xml", "First Shop");
        Shops.stored("http://localhost/second.xml", "Second Shop");
        OpdsShopsListActivity shops = Shops.openFromTheShelf().get();
        Shops.row(shops, "First Shop");
        String shown = AppDriver.texts(Shops.list(shops));
        // Second Shop, stored after First, is expected on top; each row reads title, address, then
        // the Delete label.
        assertTrue(shown, shown.contains("Second Shop\nhttp://localhost/second.xml\nDelete\nFirst Shop\nhttp://localhost/first.xml\n"));
    }

    @Test
    public void addingAShopFetchesItsTitleAndListsIt() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.put("/catalog.xml", "application/atom+xml", Shops.feed("Local Books"));
            OpdsShopsListActivity shops = Shops.openFromTheShelf().get();
            // Only the address is entered; the list title "Local Books" must come from the fetched
            // feed.
            Shops.add(shops, server.url("/catalog.xml"));
            Shops.row(shops, "Local Books");
            assertTrue(AppDriver.texts(Shops.list(shops)).contains("Local Books\n" + server.url("/catalog.xml") + "\n"));
        }
    }

    @Test
    public void deletingAShopAsksThenRemovesIt() throws Exception {
        Shops.stored("http://localhost/old.xml", "Old Shop");
        OpdsShopsListActivity shops = Shops.openFromTheShelf().get();
        // imageView1 is the row's delete control, which asks before removing anything.
        Shops.row(shops, "Old Shop").findViewById(R.id.imageView1).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this bookshop?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.until("the shop to leave the list", () -> !AppDriver.texts(Shops.list(shops)).contains("Old Shop"));
        // moveToFirst is false on an empty cursor, so the shop is gone from the database too.
        assertFalse(OpdsShopsDatabase.getInstance(RuntimeEnvironment.getApplication()).queryShops().moveToFirst());
    }

    @Test
    public void eachFailureToAddAShopHasItsOwnMessageAndAFeedWithoutTitleIsNamedByItsAddress() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String gone;
            try (LocalServer closed = new LocalServer()) {
                // Once the server is closed, nothing answers this address, which gives the read
                // failure.
                gone = closed.url("/catalog.xml");
            }
            // The HTML page is not well-formed XML; the XHTML page is valid XML but not a feed;
            // the untitled feed has no title.
            server.put("/page.html", "text/html", "<html><body><p>A shop<br></body></html>")
                    .put("/page.xml", "application/xml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body/></html>")
                    .put("/untitled.xml", "application/atom+xml", Shops.feed(null));
            OpdsShopsListActivity shops = Shops.openFromTheShelf().get();
            String[][] cases = {
                    {"localhost/catalog.xml", "Not a valid address: localhost/catalog.xml"},
                    {gone, "The catalogue could not be read."},
                    {server.url("/missing.xml"), "The catalogue could not be downloaded (HTTP status 404)."},
                    {server.url("/page.html"), "The catalogue is not valid XML."},
                    {server.url("/page.xml"), "The catalogue is not an OPDS feed."}};
            for (String[] failure : cases) {
                // The previous dialog is kept so that the poll waits for a new one instead of
                // matching the last case's dialog.
                AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
                Shops.add(shops, failure[0]);
                AppDriver.until("a message for " + failure[0], () -> ShadowAlertDialog.getLatestAlertDialog() != before);
                AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals("Catalogue problem", shadowOf(shown).getTitle().toString());
                assertEquals(failure[1], shadowOf(shown).getMessage().toString());
                // Dismissed so the next case starts with no dialog showing.
                shown.dismiss();
            }
            // None of the failed adds stored a shop.
            assertEquals(0, OpdsShopsDatabase.getInstance(RuntimeEnvironment.getApplication()).queryShops().getCount());
            Shops.add(shops, server.url("/untitled.xml"));
            // A feed without a title is listed under its address, which therefore shows twice in
            // the row.
            Shops.row(shops, server.url("/untitled.xml") + "\n" + server.url("/untitled.xml"));
        }
    }

    @Test
    public void everyNumberInOpdsResourcesNamesItsResource() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Maps each nested class's simple name to the resource type its numbers must have.
        Map<String, String> types = Map.of("LayoutRes", "layout", "MenuRes", "menu", "StringRes", "string",
                "IdRes", "id", "BoolRes", "bool", "ArrayRes", "array");
        for (Class<?> kind : OpdsResources.class.getDeclaredClasses()) {
            for (Field field : kind.getFields()) {
                // The fields are static, so getInt takes null. For example, a field foo in
                // StringRes must resolve to string/foo.
                int id = field.getInt(null);
                assertEquals(types.get(kind.getSimpleName()) + "/" + field.getName(),
                        resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id));
            }
        }
    }
}
