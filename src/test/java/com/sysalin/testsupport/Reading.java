package com.sysalin.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebResourceResponse;

import com.bossturban.webviewmarker.TextSelectionSupport;
import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.MainActivity;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.cloud1.CloudStaticFunctions;
import com.sysalin.library.read.DelayedLoadWebView;
import com.sysalin.library.read.JsBridge;
import com.sysalin.library.read.ReadActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The reader as a user meets it, with the engine's and the renderer page's parts played here:
 * Robolectric's WebView loads nothing and runs no JavaScript.
 */
public final class Reading {
    public final ActivityController<ReadActivity> controller;
    public final ReadActivity activity;
    public final DelayedLoadWebView web;

    /** Opens the link as a file manager would and shows the book in the reader. */
    public static Reading open(Uri uri) {
        Robolectric.buildActivity(MainActivity.class, Shelf.view(uri)).setup();
        return new Reading(AppDriver.nextStarted());
    }

    /** The user taps the book's cover on the shelf. */
    public static Reading fromShelf(Activity shelf, int bookId) {
        AppDriver.until("the cover of book " + bookId, () -> cover(shelf, bookId) != null);
        cover(shelf, bookId).performClick();
        return new Reading(AppDriver.nextStarted());
    }

    private static View cover(Activity shelf, int bookId) {
        for (View v : shelf.getWindow().getDecorView().getTouchables()) {
            TextView id = v.getId() == R.id.cover_image ? ((View) v.getParent()).findViewById(R.id._id) : null;
            if (id != null && id.getText().toString().equals(String.valueOf(bookId))) {
                return v;
            }
        }
        return null;
    }

    /**
     * Starts the reader the app asked for. The engine has by then loaded the renderer page
     * (index.html) that MainActivity put into the shared WebView, and tells its client so (a
     * second time is harmless).
     */
    public Reading(Intent intent) {
        web = ((EpubReaderApplication) RuntimeEnvironment.getApplication()).getWebView();
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/www/readium/");
        ReflectionHelpers.setField(shadowOf(web), "lastUrl", null); // what an earlier reader loaded
        controller = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        activity = controller.get();
        AppDriver.until("the reader to start the renderer", () -> js().contains("execute_readium_code("));
    }

    public int bookId() {
        return activity.getIntent().getIntExtra("epub", -1);
    }

    /** The folder the book is unzipped into (the renderer's epubDirectory, without file://). */
    public String dir() {
        return activity.getCacheDir() + "/epubdir/" + bookId() + "/unzipped";
    }

    /** The status line under the page. */
    public String status() {
        return ((TextView) activity.findViewById(R.id.textViewPageOfPages)).getText().toString();
    }

    /** The last JavaScript (or URL) the app loaded into the WebView. */
    public String js() {
        return String.valueOf(shadowOf(web).getLastLoadedUrl());
    }

    /** Does what the user does and returns the JavaScript the app then loads into the WebView. */
    public String jsAfter(Runnable userAction) {
        ReflectionHelpers.setField(shadowOf(web), "lastUrl", null);
        userAction.run();
        AppDriver.until("the reader to call the page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return js();
    }

    public JsBridge bridge() {
        return (JsBridge) shadowOf(web).getJavascriptInterface("bookstatus");
    }

    /**
     * What the renderer page (index.html) does when it shows spine item `spine` (one page each):
     * its frame asks for the chapter, it reports the place (after a turn, also that the pagination
     * changed), and the frame, once loaded, dismisses the wait animation.
     */
    public void shows(int spine, boolean moved) {
        try {
            fetch("file://" + dir() + "/OEBPS/ch" + (spine + 1) + ".xhtml");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        bridge().reportCurrentPageStatus("{\"idref\":\"ch" + (spine + 1) + "\",\"contentCFI\":\"\"}", 0, 1,
                "[" + spine + "]", moved, 0);
        if (moved) {
            bridge().paginationHasChanged();
        }
        bridge().dismissWaitAnimation();
        settle();
    }

    /**
     * The user selects text on the page; the selection script (WebViewMarker's part, played by its
     * stand-in) reports it. Returns the reader's action mode.
     */
    public ActionMode select(String text, String range) {
        AppDriver.until("the last selection to end", () -> ReflectionHelpers.getField(activity, "actionMode") == null);
        ReflectionHelpers.<TextSelectionSupport>getField(activity, "textSelectionSupport").reportSelection(text, range);
        settle();
        return ReflectionHelpers.getField(activity, "actionMode");
    }

    /** What the reader's WebViewClient serves for the URL, as text, or null. */
    public String fetch(String url) throws IOException {
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
        if (response == null) {
            return null;
        }
        return text(response.getData());
    }

    /** A copy of the EPUB (named `name`, beside it) with `from` replaced by `to` in every entry. */
    public static File edit(File epub, String name, String from, String to) throws IOException {
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(epub)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.add(entry.getName());
                entries.add(text(zip.getInputStream(entry)).replace(from, to));
            }
        }
        return Shelf.zip(new File(epub.getParentFile(), name), entries.toArray(new String[0]));
    }

    public static String text(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /** A finger on the page from (x0, y) to (x1, y); equal x gives a tap. */
    public void touch(float x0, float x1, float y) {
        touch(web, x0, x1, y);
    }

    public void touch(View view, float x0, float x1, float y) {
        fill();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y, 0));
        settle();
    }

    /**
     * The engine gives its view the frame it is laid out in (WebView leaves setFrame to the engine,
     * and Robolectric's does nothing, so the view stays 0 x 0).
     */
    public void fill() {
        View frame = (View) web.getParent();
        ReflectionHelpers.setField(web, "mRight", frame.getWidth());
        ReflectionHelpers.setField(web, "mBottom", frame.getHeight());
    }

    /** Lets the main thread run what is due now. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user goes to the screen the reader has just started: the reader pauses and stops. */
    public <T extends Activity> ActivityController<T> visit(Class<T> type) {
        Intent intent = AppDriver.nextStarted();
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getName() + " but the reader started " + intent);
        }
        controller.pause();
        ActivityController<T> other = Robolectric.buildActivity(type, intent).setup();
        controller.stop();
        return other;
    }

    /** The screen has finished: its result (if it set one) goes to the reader, which comes back. */
    public void returnFrom(ActivityController<? extends Activity> other) {
        Activity screen = other.get();
        other.pause();
        controller.restart();
        if (shadowOf(screen).getResultIntent() != null) {
            shadowOf(activity).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                    shadowOf(screen).getResultIntent());
        }
        controller.resume();
        other.stop().destroy();
    }

    /**
     * The user leaves the reader with the back key and takes a moment before the next book: a
     * reader that resumes within a second (real time) of another screen keeps its page as it is.
     */
    public void back() {
        activity.onBackPressed();
        controller.pause().stop().destroy();
        SharedPreferences prefs = ((EpubReaderApplication) activity.getApplication()).getDefaultPreferences();
        AppDriver.until("a second to pass", () -> !CloudStaticFunctions.isSkipEpubReloadRecent(prefs));
    }
}
