/*
 * Connects JavaScript running in the reader's WebViews to the reading activity. Each
 * @JavascriptInterface method is invoked from JavaScript on a thread other than the UI thread, so
 * work that touches views is handed over through StatusLine.post or runOnUiThread. The bridge is
 * built with the page view and preferences, and attach must then supply the activity and book
 * record before JavaScript calls in, because the bridge methods dereference the activity.
 * Page-status reports drive the status line, the bookmark button and the saved reading position.
 * The other calls dismiss the wait dialog, refresh after pagination or edge flips, report script
 * errors and open figures.
 */
package com.sysalin.library.read;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.sysalin.epub.epubreader.EpubBook;
import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.EpubSQLException;
import com.sysalin.epub.epubreader.R;
import com.sysalin.epub.epubreader.StaticUIFunctions;
import com.sysalin.library.bookmark.BookmarksDatabase;
import com.sysalin.library.cloud1.CloudLogcat;
import com.sysalin.library.cloud1.CloudMsgSendTask;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Provides the main bridge between JS code and the Android app
 * inside all WebViews of this activity.
 */
public final class JsBridge {

    /**
     * Null until attach, and it supplies views, resources, dialogs and access to the UI thread.
     */
    private ReadActivity activity;
    /**
     * Book record whose layout and position the status reports read and update, and it is null
     * until attach.
     */
    private EpubRecord epubManager;
    /**
     * May be null, in which case paginationHasChanged and the edge-page calls skip their refresh.
     */
    private DelayedLoadWebView pageListener;
    private SharedPreferences prefs;

    public JsBridge(DelayedLoadWebView pageListener, SharedPreferences prefs) {
        this.pageListener = pageListener;
        this.prefs = prefs;
    }

    /**
     * Must precede any JavaScript call, and calling it again rebinds the bridge to another
     * activity or book.
     */
    public void attach(ReadActivity activity, EpubRecord epubManager) {
        this.activity = activity;
        this.epubManager = epubManager;
    }

    /**
     *
     * @param bookmark Bookmark identifier (may be {@code null})
     * @param currentPageInChapter Current page within the current chapter
     * @param pagesInChapter Page count in the current chapter
     * @param currentSpinesJsonified JSON array holding indices of spine items included in view
     * @param moved Whether the position has changed and should be saved
     * @param mediaOverlayStatus Status passed on to the media overlay buttons
     */

    @JavascriptInterface
    public void reportCurrentPageStatus(final String bookmark,
                                        final int currentPageInChapter,
                                        final int pagesInChapter,
                                        final String currentSpinesJsonified,
                                        final boolean moved,
                                        final int mediaOverlayStatus) {

        CloudLogcat.log("JsBookstatus", "reportCurrentPageStatus: " +
                "currentSpines="+currentSpinesJsonified+", " +
                "(totalPagesInChapter="+pagesInChapter+"), " +
                "pageInChapter="+currentPageInChapter+", " +
                "totalPagesInChapter="+pagesInChapter +", " +
                "moved?="+moved+", " +
                "mediaOverlayStatus="+mediaOverlayStatus);

        // epubmgr copies the field now, so a later attach does not change which book this queued
        // report updates.
        final StatusLine caption = activity.getPageStatus();
        final EpubRecord epubmgr = epubManager;
        CloudLogcat.log("JsBookstatus", new StringBuilder()
                .append("reportCurrentPageStatus fCaptionViewContainer?").append((caption!=null))
                .append(", fEpubmgr?").append((epubmgr!=null))
                .toString());
        // Posting through the status text view queues run() on the UI thread, where the caption,
        // the bookmark button and dialogs may be touched.
        caption.post(new Runnable() {
            @Override
            public void run() {

                CloudLogcat.log("JsBookstatus", "reportCurrentPageStatus: posting run()");

                Context context = activity.getBaseContext();
                int currentSpine;
                int[] pageCountsInBook;

                // Determine the current spine; for reflowables this will always be
                // a single value, but for fixed-layout containing several pages of
                // several spines this needs to be figured out separately.

                JSONArray currentSpines;
                // Fallback values used when the spine list cannot be parsed: one spine, at index
                // 0.
                int currentSpinesLength = 1;
                int currentSpinesElement0 = 0;
                int currentSpinesElement1 = 0;

                try {
                    // For example, "[3]" gives length 1 and element0 3, and element1 stays 0,
                    // while "[4,5]" gives length 2 with 4 and 5. "[]" or malformed text throws
                    // JSONException and falls back to spine 0.
                    currentSpines = new JSONArray(currentSpinesJsonified);
                    currentSpinesLength = currentSpines.length();
                    currentSpinesElement0 = currentSpines.getInt(0);

                    if (currentSpinesLength > 1)
                        currentSpinesElement1 = currentSpines.getInt(1);

                } catch (JSONException e) {
                    CloudLogcat.log("JsBookstatus", "JSONException when decoding currentSpinesJsonified >" + currentSpinesJsonified + "<");
                    e.printStackTrace();
                    // The reset is needed because getInt can throw after the length was already
                    // assigned; for example "[]" first sets the length to 0.
                    currentSpinesLength = 1;
                    currentSpinesElement0 = 0;
                    currentSpinesElement1 = 0;
                }

                CloudLogcat.log("JsBookstatus", "reportCurrentPageStatus: estimating position in book");

                // Determine the current percentage within the book.

                float bookPositionInPercentNow =
                        epubmgr.bookPositionInPercent(
                                new EpubBook.PagePosition().setPosition(currentSpinesElement0, currentPageInChapter, pagesInChapter, null),
                                prefs);

                // Determine the number of pages before the current spine and the total number of
                // pages in the book.

                int totalPages = 0;
                int pageInBook0Based = 0;

                // Layout 2 skips storing pagination and computing page-of-pages, so totalPages and
                // pageInBook0Based stay 0 and the caption receives page 1 of 0.
                if (epubmgr.getLayout() != 2) {
                    try {
                        // Stores this spine's page count under the current display settings key
                        // before book-wide counts are computed. A database failure is only logged
                        // and the caption is still built.
                        EpubDatabase.getInstance(context).updateSpineItemPages(
                                epubmgr, currentSpinesElement0, pagesInChapter,
                                StaticUIFunctions.getDisplaySettingsKey(context, prefs));
                    } catch (EpubSQLException e) {
                        CloudLogcat.log("JsBookstatus", "spineItemModifyPagination threw an exception");
                        e.printStackTrace();
                    }

                    pageCountsInBook = epubmgr.bookPositionInPageOfPages(
                            currentSpinesElement0, currentPageInChapter, pagesInChapter, activity);

                    // Index 0 holds the total page count, and index 1 holds the zero-based page
                    // within the whole book.
                    totalPages = pageCountsInBook[0];
                    pageInBook0Based = pageCountsInBook[1];
                }

                CloudLogcat.log("JsBookstatus", "reportCurrentPageStatus: preparing caption");

                // Refresh the caption.

                caption.setLabels(epubmgr.getTitle(), epubmgr.getSpineItems().get(currentSpinesElement0).getChapter());

                // The first two arguments are format patterns that StatusLine picks between by
                // mode. Layout 2 uses the single-spine or the two-spine fixed-layout pattern,
                // depending on how many spines are in view. Zero-based indices are raised by one
                // for display: spine 0, page 2 of 10 shows as spine 1, page 3 of 10. The
                // percentage is passed twice, once for the progress bar and once as the formatted
                // float that also sets the background level.
                caption.update(
                        epubmgr.getLayout() != 2 ? activity.getResources().getString(R.string.bottom_page_of_pages) : currentSpinesLength == 1 ? activity.getResources().getString(R.string.bottom_page_of_pages_fixed_layout) : activity.getResources().getString(R.string.bottom_pages_of_pages_fixed_layout),
                        epubmgr.getLayout() != 2 ? activity.getResources().getString(R.string.bottom_page_of_pages_chapter_mode) : currentSpinesLength == 1 ? activity.getResources().getString(R.string.bottom_page_of_pages_fixed_layout) : activity.getResources().getString(R.string.bottom_pages_of_pages_fixed_layout),
                        bookPositionInPercentNow,
                        currentSpinesElement0 + 1,
                        currentSpinesElement1 + 1,
                        epubmgr.getSpineCount(),
                        bookPositionInPercentNow,
                        pageInBook0Based + 1,
                        totalPages,
                        currentPageInChapter + 1,
                        pagesInChapter);

                // Show/Hide the bookmark button if the page corresponds to a bookmark.

                Cursor locidCursor = BookmarksDatabase.getInstance(activity.getBaseContext()).queryLocidsForPage(epubmgr.getDcIdentifier(), currentSpinesElement0);
                // Checks the page within the chapter against pagesInChapter, or, for layout 2, the
                // spine index against the spine count. A bookmark query failure hides the button.
                boolean displayBookmarkButton;
                try {
                    displayBookmarkButton =
                            BookmarksDatabase.hasBookmarkOnPage(
                                    locidCursor,
                                    epubmgr.getLayout() != 2 ? currentPageInChapter : currentSpinesElement0,
                                    epubmgr.getLayout() != 2 ? pagesInChapter : epubmgr.getSpineCount());
                } catch (BookmarksDatabase.BookmarksSQLException e) {
                    e.printStackTrace();
                    displayBookmarkButton = false;
                }
                CloudLogcat.log("JsBookstatus", "reportCurrentPageStatus: associated bookmark visibility=" + displayBookmarkButton);
                // INVISIBLE keeps the button's space in the layout while hiding it.
                activity.bookmarkButton.setVisibility(displayBookmarkButton ? View.VISIBLE : View.INVISIBLE);

                // Only a move is persisted, while a re-report of the same position still refreshes
                // the caption and the bookmark button.
                if (moved) {

                    // Recorded before updateEpub so that the saved record and
                    // bookPositionInPercentNow both use the new position.
                    epubmgr.recordPosition(currentSpinesElement0, currentPageInChapter, pagesInChapter, bookmark);

                    // Save this position back into the database.
                    try {

                        EpubDatabase.getInstance(activity.getApplicationContext()).updateEpub(epubmgr, false);

                        CloudLogcat.log("JsBookstatus", "Trying to save to DB new pageInfo: currentSpine="+currentSpinesElement0+" page/pages="+currentPageInChapter+"/"+pagesInChapter+"; bookmark="+bookmark);

                        EpubDatabase mydb = EpubDatabase.getInstance(epubmgr.getContext());

                        // The percentage is recomputed from the recorded position and truncated
                        // when stored, so 42.9 is saved as 42.
                        bookPositionInPercentNow = epubmgr.bookPositionInPercentNow(prefs);
                        String epubId = epubmgr.getDcIdentifier();

                        CloudLogcat.log("JsBookstatus", "Going to update in DB new percent: " + bookPositionInPercentNow + " for bookId : " + epubId);

                        mydb.setEpubPercent((int) bookPositionInPercentNow, epubId);

                    } catch (EpubSQLException e) {
                        // This already runs on the UI thread through the post, so the error dialog
                        // is shown directly.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle(R.string.epub_error_internal_db_error)
                                .setMessage(e.toString());

                        AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                    }
                }

                // Runs whether or not the position moved.
                activity.updateMediaOverlayButtons(mediaOverlayStatus);
            }
        });
    }

    @JavascriptInterface
    public void dismissWaitAnimation() {
        CloudLogcat.log("JsBookstatus", "Trying to dismiss any pending wait animation");
        activity.dismissWaitDialog();
    }

    /**
     * Runs the refresh and the animated reveal on the UI thread, and does nothing when no page
     * view was given.
     */
    @JavascriptInterface
    public void paginationHasChanged() {
        if (pageListener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The true flag separates this pagination refresh from the edge-page refresh
                    // in restoreUi, which passes false.
                    pageListener.refreshAfterFlip(true);
                    activity.showWebViewWithAnimation();
                }
            });
        }
    }

    /**
     * Both edge calls show a short toast and then restore the page view through restoreUi.
     */
    @JavascriptInterface
    public void firstPage() {
        showEdgeToast(activity.getString(R.string.reading_first_page));
    }

    @JavascriptInterface
    public void lastPage() {
        showEdgeToast(activity.getString(R.string.reading_last_page));
    }

    private void showEdgeToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        restoreUi();
    }

    private void restoreUi() {
        if (pageListener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pageListener.refreshAfterFlip(false);
                    activity.switchToWebView();
                }
            });
        }
    }

    /**
     * Invoked when the JS code reports an uncaught exception; sends a report
     * to the cloud and shows an error dialog.
     *
     * @param details Description of the exception
     */

    @JavascriptInterface
    public void uncaughtExceptionInJSCode(final String details) {
        // The report text combines the app name, the version as name-code such as "2.1-57", and
        // the Android release. It is sent with the book identifier, so epubManager must be
        // attached.
        CloudLogcat.log("JsBookstatus", "Uncaught exception in JS code, details:" + '\n' + details);
        activity.dismissWaitDialog();

        String emailText =
                String.format(Locale.US, "Application: %1$s\nVersion: %2$s\nAndroid %3$s",
                        activity.getString(R.string.cloud_appname),
                        ((EpubReaderApplication) activity.getApplication()).getVersionName() + "-" + String.valueOf(((EpubReaderApplication) activity.getApplication()).getVersionCode()),
                        Build.VERSION.RELEASE);

        CloudLogcat.log("JsBookstatus", emailText);
        CloudMsgSendTask.send(activity.getBaseContext(), prefs, epubManager.getDcIdentifier(), 0,
                details + "\n" + emailText);

        // This runs on the bridge thread; the dialog belongs to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder bookAlert;
                bookAlert = new AlertDialog.Builder(activity);
                bookAlert.setTitle(R.string.epub_error_unknown)
                        .setMessage(R.string.epub_error_contact_support_if_persists);

                AlertDialog alertDialog = bookAlert.create();

                alertDialog.show();
            }
        });
    }


    /**
     * The extra keys base_url and figureContent must match what ShowFigureContentActivity reads in
     * onCreate.
     */
    @JavascriptInterface
    public void showFigureContent(String baseUrl,String figureContent){
        CloudLogcat.log("JsBookstatus","BaseURL: " + baseUrl+"/n HtmlDocument: "+figureContent);
        Intent showFigureActivity = new Intent(activity.getBaseContext(),ShowFigureContentActivity.class);
        showFigureActivity.putExtra("base_url",baseUrl);
        showFigureActivity.putExtra("figureContent",figureContent);
        activity.startActivity(showFigureActivity);


    }
}
