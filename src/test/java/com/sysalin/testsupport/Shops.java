package com.sysalin.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.sysalin.epub.epubreader.MainActivity;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.library.opds.OpdsShopsDatabase;
import com.sysalin.library.opds.OpdsShopsListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Reaches the bookshop screens as a user does, and works them. */
public final class Shops {
    private Shops() { }

    /** Stores a shop as the app does on adding one; the next one stored is the later visited. */
    public static void stored(String url, String title) throws Exception {
        OpdsShopsDatabase.getInstance(RuntimeEnvironment.getApplication()).addShop(url, title);
        long now = System.currentTimeMillis();
        AppDriver.until("the clock to move on", () -> System.currentTimeMillis() > now);
    }

    /**
     * Starts the app from the launcher, waits for the shelf and picks Bookshops in its menu; returns
     * the controller, with which a test moves the screen through its life as the system would.
     */
    public static ActivityController<OpdsShopsListActivity> openFromTheShelf() {
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        EpubBookListActivity shelf = AppDriver.launchNext(EpubBookListActivity.class);
        shadowOf(shelf).clickMenuItem(R.id.action_opds);
        Intent intent = AppDriver.nextStarted();
        if (!OpdsShopsListActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("the Bookshops menu item started " + intent);
        }
        return Robolectric.buildActivity(OpdsShopsListActivity.class, intent).setup();
    }

    public static ListView list(OpdsShopsListActivity shops) {
        return (ListView) shops.findViewById(android.R.id.list);
    }

    /** Waits until the list shows a row with this text, and returns the row. */
    public static View row(OpdsShopsListActivity shops, String text) {
        ListView list = list(shops);
        View[] found = new View[1];
        AppDriver.until("a shop row showing " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppDriver.texts(list.getChildAt(i)).contains(text + "\n")) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Taps the row that shows this text. */
    public static void tap(OpdsShopsListActivity shops, String text) {
        View row = row(shops, text);
        int position = list(shops).getPositionForView(row);
        list(shops).performItemClick(row, position, list(shops).getItemIdAtPosition(position));
    }

    /** Types the address into the new bookshop field and taps Add. */
    public static void add(OpdsShopsListActivity shops, String url) {
        ((EditText) shops.findViewById(R.id.edit_new_opdsshop_url)).setText(url);
        shops.findViewById(R.id.add_opdsshop_url).performClick();
    }

    /**
     * Calls the OPDS page's bridge, "opdsstatus", as the page's JavaScript would: on the engine's
     * bridge thread. Then the main thread runs what the call handed to it.
     */
    public static void page(WebView view, String method, String... args) throws InterruptedException {
        ReflectionHelpers.ClassParameter<?>[] params = new ReflectionHelpers.ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = ReflectionHelpers.ClassParameter.from(String.class, args[i]);
        }
        RuntimeException[] failed = new RuntimeException[1];
        Thread bridge = new Thread(() -> {
            try {
                ReflectionHelpers.callInstanceMethod(shadowOf(view).getJavascriptInterface("opdsstatus"), method, params);
            } catch (RuntimeException e) {
                failed[0] = e;
            }
        });
        bridge.start();
        bridge.join();
        if (failed[0] != null) {
            throw failed[0];
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An OPDS (Atom) feed with this title (none if null) and no entries. */
    public static String feed(String title) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<id>urn:test:feed</id>" + (title == null ? "" : "<title>" + title + "</title>")
                + "<updated>2024-01-01T00:00:00Z</updated></feed>";
    }
}
