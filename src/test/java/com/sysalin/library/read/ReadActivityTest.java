package com.sysalin.library.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.MainActivity;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.bookmark.BookmarkEntryActivity;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Cloud;
import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.Reading;
import com.sysalin.testsupport.Shelf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {
    private static final String RIGHT = "globalEpubReader.pageRight()", LEFT = "globalEpubReader.pageLeft()";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    /** A book opened from its link is shown, turned, sought, and opens again where it was left. */
    @Test
    public void readsABookAndOpensItAgainWhereItWasLeft() throws Exception {
        // Chapter 1 holds MathML, which gets its own head HTML.
        Uri link = Uri.fromFile(Reading.edit(new Epubs().write(folder.getRoot(), "small.epub"), "math.epub",
                "href=\"ch1.xhtml\"", "href=\"ch1.xhtml\" properties=\"mathml\""));
        Reading r = Reading.open(link);
        String dir = r.dir();
        assertTrue(r.js(), r.js().contains("epubDirectory : \"file:\\/\\/" + dir.replace("/", "\\/") + "\""));
        assertTrue(r.js().contains("bookmarkJsonInfo : \"{\\\"pageinfo\\\":{\\\"spine\\\":0,"));
        // The page reads the book's files through the reader's WebViewClient, and no other local file.
        assertTrue(r.fetch("file://" + dir + "/OEBPS/content.opf").contains("<itemref idref=\"ch2\"/>"));
        assertEquals("", r.fetch("file://" + r.activity.getDatabasePath("epubdb.db")));
        assertFalse(r.web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertTrue(r.fetch("file://" + dir + "/OEBPS/ch1.xhtml").contains("<title>Chapter 1</title>"
                + r.activity.getString(R.string.mathml_support) + "<style type=\"text/css\">body, p { line-height: 133%; }</style></head>"));

        r.shows(0, false);
        assertNoDialogAfterASecond();
        assertEquals("A Small Book", ((TextView) r.activity.findViewById(R.id.textViewBookName)).getText().toString());
        assertEquals("Page 1 of 3 (0%)", r.status());
        assertTrue(r.jsAfter(() -> r.touch(250, 50, 200)).endsWith(RIGHT)); // a swipe to the left
        r.shows(1, true);
        assertNoDialogAfterASecond();
        assertEquals("Page 2 of 2 (50%)", r.status());
        EpubRecord stored = Shelf.book(r.bookId());
        assertEquals(1, stored.getCurrentSpine());
        assertEquals("49", stored.getPercent());

        assertTrue(r.jsAfter(() -> r.touch(50, 250, 200)).endsWith(LEFT));
        assertTrue(r.jsAfter(() -> r.touch(10, 10, 200)).endsWith(LEFT));  // taps in the side margins
        assertTrue(r.jsAfter(() -> r.touch(310, 310, 200)).endsWith(RIGHT));
        // A page key reaches the page view, which hands it on as the engine does with keys it leaves.
        assertTrue(r.jsAfter(() -> new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP).dispatch(r.web, null, null)).endsWith(LEFT));
        assertTrue(r.jsAfter(() -> new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN).dispatch(r.web, null, null)).endsWith(RIGHT));

        r.touch(160, 160, 200); // a tap in the middle
        assertTrue(r.activity.getActionBar().isShowing());
        assertEquals("Chapter 2 of 2, page 1 of 1 (50%)", r.status());
        SeekBar seekBar = r.activity.findViewById(R.id.location_in_epub_seek_bar);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        assertEquals(49, seekBar.getProgress());
        // A touch at a quarter of the bar.
        assertTrue(r.jsAfter(() -> r.touch(seekBar, 80, 80, 10)).contains("jumpToBookmark({\"pageinfo\":{\"spine\":0,"));
        r.touch(160, 160, 200);
        assertFalse(r.activity.getActionBar().isShowing());

        // A link out of the book that no app opens, and a script error the page reports on its
        // bridge thread, leave the reader with a message.
        shadowOf(r.activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(r.web).getWebViewClient().shouldOverrideUrlLoading(r.web, "nosuchapp:page"));
        Thread bridge = new Thread(() -> r.bridge().uncaughtExceptionInJSCode("TypeError"));
        bridge.start();
        bridge.join();
        Reading.settle();
        assertEquals(r.activity.getString(R.string.epub_error_contact_support_if_persists),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        r.back();
        assertTrue(Reading.open(link).js().contains("bookmarkJsonInfo : \"{\\\"pageinfo\\\":{\\\"spine\\\":1,"));
    }

    /** A book opened before the renderer page has loaded is started on it once it has. */
    @Test
    public void aBookOpenedBeforeTheRendererPageHasLoadedStartsOnItOnceLoaded() throws Exception {
        Robolectric.buildActivity(MainActivity.class, Shelf.view(Uri.fromFile(new Epubs().write(folder.getRoot(), "small.epub")))).setup();
        Robolectric.buildActivity(ReadActivity.class, AppDriver.nextStarted()).setup();
        WebView web = ((EpubReaderApplication) RuntimeEnvironment.getApplication()).getWebView();
        Cloud.settle(); // the app's other background work goes on meanwhile
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/www/readium/");
        AppDriver.until("the reader to start the renderer", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("execute_readium_code("));
    }

    /** The reader opens its wait dialog a second after a chapter is asked for, unless the page has loaded. */
    private static void assertNoDialogAfterASecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest != null && latest.isShowing());
    }

    /** Text selected on the page is copied, shared or bookmarked from the action mode. */
    @Test
    public void selectedTextIsCopiedSharedAndBookmarked() throws Exception {
        Reading r = Reading.open(Uri.fromFile(new Epubs().write(folder.getRoot(), "small.epub")));
        r.shows(0, false);
        Menu actions = r.select("first chapter", "range-1").getMenu();
        assertFalse(actions.findItem(R.id.menu_facebook).isVisible()); // a free book
        actions.performIdentifierAction(R.id.menu_clipboard, 0);
        ClipData clip = ((ClipboardManager) r.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("A Small Book", clip.getDescription().getLabel().toString());
        assertEquals("first chapter", clip.getItemAt(0).getText().toString());

        r.select("chapter text", "range-2").getMenu().performIdentifierAction(R.id.menu_share, 0);
        Intent share = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("chapter text\n\nA Small Book", share.getStringExtra(Intent.EXTRA_TEXT));

        r.select("The first", "range-3").getMenu().performIdentifierAction(R.id.menu_bookmark, 0);
        Intent entry = AppDriver.nextStarted();
        assertEquals(BookmarkEntryActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("The first", entry.getStringExtra("selectedText"));
        assertEquals("range-3", entry.getStringExtra("rangy"));
        assertEquals("A Small Book, Chapter 1: page 1 of 1", entry.getStringExtra("defaultText"));
    }

    /** A figure the page hands over opens on its own screen, on the book's base URL. */
    @Test
    public void aFigureOpensOnItsOwnScreen() throws Exception {
        Reading r = Reading.open(Uri.fromFile(new Epubs().write(folder.getRoot(), "small.epub")));
        String base = "file://" + r.dir() + "/OEBPS/", table = "<table><tr><td>1</td></tr></table>";
        r.bridge().showFigureContent(base, table);
        ShowFigureContentActivity figure = AppDriver.launchNext(ShowFigureContentActivity.class);
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf((WebView) figure.findViewById(R.id.show_figure_web_view)).getLastLoadDataWithBaseURL();
        assertEquals(base, shown.baseUrl);
        assertEquals(table, shown.data);
    }
}
