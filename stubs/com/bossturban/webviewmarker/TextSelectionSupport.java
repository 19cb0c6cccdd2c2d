// Stand-in for WebViewMarker's TextSelectionSupport (not served by any registry): text selection in
// a WebView. The library does it with JavaScript in the page, which does not run here; the page's
// part is reportSelection, which a caller (a test) calls with the text and range it selected.
// It has the forms its callers use.
package com.bossturban.webviewmarker;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class TextSelectionSupport {

    /** Gets the touches and is told when a selection starts. */
    public interface TouchListener {
        void onTouch(View v, MotionEvent event, boolean longClick);

        void onSelectionStart(View v);
    }

    public interface SelectionListener {
        void startSelection();

        void selectionChanged(String text, String range);

        void endSelection();
    }

    private final WebView webView;
    private final TouchListener touchListener;
    private SelectionListener listener;
    private boolean selecting;

    private TextSelectionSupport(WebView webView, TouchListener touchListener) {
        this.webView = webView;
        this.touchListener = touchListener;
    }

    public static TextSelectionSupport support(Activity activity, WebView webView, TouchListener touchListener) {
        return new TextSelectionSupport(webView, touchListener);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void endSelectionMode() {
        if (selecting) {
            selecting = false;
            if (listener != null) {
                listener.endSelection();
            }
        }
    }

    /** The page was zoomed; no selection handles are drawn here, so nothing moves. */
    public void onScaleChanged(float oldScale, float newScale) {
    }

    /** What the page does when the user selects: starts selection mode if needed, then reports the selection. */
    public void reportSelection(String text, String range) {
        if (!selecting) {
            selecting = true;
            touchListener.onSelectionStart(webView);
            if (listener != null) {
                listener.startSelection();
            }
        }
        if (listener != null) {
            listener.selectionChanged(text, range);
        }
    }
}
