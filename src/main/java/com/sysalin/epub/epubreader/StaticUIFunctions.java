/*
 * Static helpers for the reader's screens: opening the shop list, turning screen fractions into
 * pixels, clearing WebView caches, and keeping the bookshelf list in step with the epub database.
 * Shelf data reaches the UI through a CursorHolder: refreshBookshelf tidies epub groups, runs the
 * shelf query with the stored sort order, then swaps in the new cursor and notifies.
 * fetchDefaultBooks and fetchCloudBooks start a CloudBookRetrievalTask whose parameters come from
 * shelfDownloadParams, so the shelf is refreshed again when a download either succeeds or fails.
 * getDisplaySettingsKey builds one string from the current orientation and text settings.
 */
package com.sysalin.epub.epubreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.webkit.WebView;

import com.sysalin.library.cloud1.CloudBookRetrievalTask;
import com.sysalin.library.cloud1.CloudStaticFunctions;
import com.sysalin.library.opds.OpdsShopsListActivity;

import java.util.Locale;

public class StaticUIFunctions {

    /**
     * Indexed by the stored bookshelf.sort_mode preference in refreshBookshelf: 0 is last access
     * newest first, 1 title, 2 creator, 3 PERC ascending. Each clause starts with a comma and is
     * passed unchanged to queryShelf.
     */
    private static final String SORT_CLAUSES[] = {
            ",LAST_ACCESS_TIME DESC",
            ",DC_TITLE ASC",
            ",DC_CREATOR ASC",
            ",PERC ASC",
    };

    /**
     * The message only goes to the log; the intent carries no extras.
     */
    static void launchActivity(Context context, String message) {
         Intent intent = new Intent(context, OpdsShopsListActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // No more than just one instance of OpdsShopsListActivity will be kept
         Log.d("StaticUIFunctions", message);
         context.startActivity(intent);
    }

    public static void openShopsList(Context context) {
        launchActivity(context, "Starting OpdsShopsListActivity");
    }

    /**
     * The percentage is a fraction, not 0 to 100; the product is cast to int, which truncates, so
     * 0.333 of a 1080 px width gives 359.64 and returns 359.
     */
    public static int widthForPercent(Activity activity, float percentage) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int fullWidth = metrics.widthPixels;
        int widthForPercent = (int) (fullWidth * percentage);
        return widthForPercent;
    }

    /**
     * Works like widthForPercent on heightPixels, e.g. 0.5 of 1920 px returns 960.
     */
    public static int heightForPercent(Activity activity, float percentage) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int fullHeight = metrics.heightPixels;
        int heightForPercent = (int) (fullHeight * percentage);
        return heightForPercent;
    }

    /**
     * A throwaway WebView exists only to reach clearCache(true), which also removes disk cache
     * files; the three named databases are then deleted, and a database that does not exist is
     * ignored.
     */
    public static void clearWebViewCache(Context context) {
        WebView wv = new WebView(context);
        wv.clearCache(true);
        context.deleteDatabase("webview.db");
        context.deleteDatabase("webviewCache.db");
        context.deleteDatabase("webviewCookiesChromium.db");
        Log.d("StaticUIFunctions", "finished clearWebViewCache()");
    }

    public static void refreshBookshelf(Context context,
            SharedPreferences prefs,
            CursorHolder cursorHolder, String shelfQuery) {
        // Defaults to 0, the last-access order, when no sort mode has been stored.
        int sortMode = prefs.getInt("bookshelf.sort_mode", 0);
        // Group cleanup runs before the query so the new cursor already reflects the corrected
        // groups.
        EpubDatabase.getInstance(context).assignNewEpubsToDefaultGroup();
        EpubDatabase.getInstance(context).deleteDanglingEpubGroups();
        // The new cursor is handed over first and listeners are notified afterwards, so they read
        // the new data.
        cursorHolder.changeCursor(EpubDatabase.getInstance(context)
                .queryShelf(shelfQuery, SORT_CLAUSES[sortMode]));
        cursorHolder.notifyDataSetChanged();
    }


    /**Will load default books*/
    public static void fetchDefaultBooks(
            final Activity activity,
            final CursorHolder cursorHolder,
            final String shelfQuery, int requestedNumberOfBooks) {

        final SharedPreferences prefs =
                ((EpubReaderApplication) activity.getApplication()).getDefaultPreferences();

        // If testAndSetFlag returns true for this key, no default books are fetched at all.
        if (CloudStaticFunctions.testAndSetFlag(prefs, "firstTimeAfterInstallation")) {
            return;
        }

        // Fetching happens only while the shelf holds at most requestedNumberOfBooks rows: with 3
        // requested, a shelf of 3 still fetches, a shelf of 4 does not.
        if (cursorHolder.getCursor().getCount() > requestedNumberOfBooks) {
            return;
        }
        CloudBookRetrievalTask.start(shelfDownloadParams(activity, prefs, cursorHolder, shelfQuery,
                activity.getString(R.string.default_ebooks_email),
                activity.getString(R.string.default_ebooks_token)));
    }

    /**
     * While logged in, downloads the account's new and changed books with the stored login, and
     * then refreshes the shelf.
     */
    public static void fetchCloudBooks(Activity activity, CursorHolder cursorHolder, String shelfQuery) {
        SharedPreferences prefs = ((EpubReaderApplication) activity.getApplication()).getDefaultPreferences();
        // When not logged in nothing starts, and the shelf is not refreshed either.
        if (CloudStaticFunctions.isLoggedIn(prefs)) {
            CloudBookRetrievalTask.start(shelfDownloadParams(activity, prefs, cursorHolder, shelfQuery, null, null));
        }
    }

    /** Null email and token stand for the stored login. */
    private static CloudBookRetrievalTask.DownloadParams shelfDownloadParams(
            final Activity activity, SharedPreferences prefs, final CursorHolder cursorHolder,
            String shelfQuery, String email, String token) {
        // An anonymous subclass is built so that each download outcome also rebuilds the shelf
        // through the captured activity and cursorHolder.
        final CloudBookRetrievalTask.DownloadParams downloadParams =
                new CloudBookRetrievalTask.DownloadParams(
                        activity.getBaseContext(), prefs,
                        email,
                        token,
                        shelfQuery
                ) {
                    // The base handling runs first; the shelf is refreshed even on failure, so
                    // books already stored still show.
                    @Override
                    protected void onDownloadFailed(int errorCode, String errorMessage, String shelfQuery) {
                        super.onDownloadFailed(errorCode, errorMessage, shelfQuery);
                        // Preferences are read again from the application here rather than using
                        // the prefs passed in.
                        StaticUIFunctions.refreshBookshelf(
                                activity.getBaseContext(),
                                ((EpubReaderApplication) activity.getApplication()).getDefaultPreferences(),
                                cursorHolder,
                                shelfQuery);
                    }

                    // After the base handling, the refresh picks up the newly downloaded books for
                    // the same shelf query.
                    @Override
                    protected void onDownloadSucceeded(int downloadedCount, String shelfQuery) {
                        super.onDownloadSucceeded(downloadedCount, shelfQuery);
                        StaticUIFunctions.refreshBookshelf(
                                activity.getBaseContext(),
                                ((EpubReaderApplication) activity.getApplication()).getDefaultPreferences(),
                                cursorHolder,
                                shelfQuery);
                    }
                };
        return downloadParams;
    }

    public static interface IndexListener {
        public void onIndexSelected(int positionForIndex);
    }

    /**
     * refreshBookshelf calls changeCursor and then notifyDataSetChanged; fetchDefaultBooks uses
     * getCursor() to count the shelf rows.
     */
    public static interface CursorHolder {

        public void notifyDataSetChanged();

        public void changeCursor(Cursor cursor);

        public Cursor getCursor();

    }

    /**
     * Locale.US keeps the decimal point a dot on every device; orientation 1, font size 16 and
     * unset spacing and font give "1~16.000000~-~-". Changing any of the four settings gives a
     * different key.
     */
    public static String getDisplaySettingsKey(Context context, SharedPreferences prefs) {
        return String.format(Locale.US, "%1$d~%2$f~%3$s~%4$s",
                context.getResources().getConfiguration().orientation,
                PreferencesActivity.getStoredFontSize(prefs, context),
                prefs.getString("DISP_PREF.line_spacing",
                        /*default*/ "-"),
                prefs.getString("DISP_PREF.font",
                        /*default*/ "-")
        );
    }
}
