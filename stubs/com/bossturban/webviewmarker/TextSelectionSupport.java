// Stand-in for WebViewMarker's TextSelectionSupport (not served by any registry): text selection in
// a WebView. The library does it with JavaScript in the page, which does not run here; the page's
// part is reportSelection, which a caller (a test) calls with the text and range it selected.
// It keeps the names its callers use.
package com.bossturban.webviewmarker;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class TextSelectionSupport {

    /** The touch hook: gets the touches and is told when a selection starts. */
    public interface a {
        void a(View v, MotionEvent event, boolean longClick);

        void a(View v);
    }

    /** The selection listener: a() started, a(text, range) changed, b() ended. */
    public interface b {
        void a();

        void a(String text, String range);

        void b();
    }

    private final WebView webView;
    private final a touchHook;
    private b listener;
    private boolean selecting;

    private TextSelectionSupport(WebView webView, a touchHook) {
        this.webView = webView;
        this.touchHook = touchHook;
    }

    public static TextSelectionSupport a(Activity activity, WebView webView, a touchHook) {
        return new TextSelectionSupport(webView, touchHook);
    }

    public void a(b listener) {
        this.listener = listener;
    }

    /** Ends selection mode. */
    public void c() {
        if (selecting) {
            selecting = false;
            if (listener != null) {
                listener.b();
            }
        }
    }

    /** The page was zoomed; no selection handles are drawn here, so nothing moves. */
    public void a(float oldScale, float newScale) {
    }

    /** What the page does when the user selects: starts selection mode if needed, then reports the selection. */
    public void reportSelection(String text, String range) {
        if (!selecting) {
            selecting = true;
            touchHook.a(webView);
            if (listener != null) {
                listener.a();
            }
        }
        if (listener != null) {
            listener.a(text, range);
        }
    }
}
