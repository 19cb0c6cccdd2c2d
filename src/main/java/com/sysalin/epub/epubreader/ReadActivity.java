/*
 * Shows one EPUB book inside a WebView by filling an HTML template from the assets with the book's
 * directory, display preferences, last position and bookmark JSON, then drives that page's reader
 * script through "javascript:" URLs. onCreate loads the book record from the database, unpacks it
 * if needed, then calls setupWebView, which calls loadReadiumPage. A page turn first copies the
 * WebView into an ImageView shown in its place, then asks the script to turn the page, and
 * switches back to the WebView one second later. Results from the TOC or bookmark list (request
 * 8518) and from search (request 8528) come back through onActivityResult and become jump calls.
 * Changed display preferences reload the template, onPause saves the reading state, and onResume
 * syncs bookmarks or refreshes the bookmark button.
 */
package com.sysalin.epub.epubreader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.bossturban.webviewmarker.TextSelectionSupport;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sysalin.epub.epubreader.BookmarksDatabase.BookmarksSQLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

public class ReadActivity extends FragmentActivity implements ActionBar.OnNavigationListener, SharedPreferences.OnSharedPreferenceChangeListener, PageTurnListener {
	/**
	 * Set in onCreate from EpubDatabase and null until then; most methods below dereference it
	 * without a check, so they rely on onCreate having loaded it.
	 */
	EpubBook currentBook = null;
	/**
	 * Rebuilt from the DISP_PREF preferences on every loadReadiumPage call.
	 */
	String lineHeightStyle = null, fontStyle = null;
    /**
     * Created only below KitKat, and toggleActionBar calls addClick only under the same version
     * check.
     */
    private ClickGrouper clickGrouper;
	/**
	 * Progress dialog shown while the book is prepared or the display is reloaded; the flag is set
	 * to true when it is shown and to false when it is dismissed.
	 */
	private ProgressDialog waitDialog = null;
	private boolean waitDialogShown = false;
	/**
	 * Child 0 is the web view and child 1 is the static image snapshot used while a page turns.
	 */
	ViewAnimator viewAnimator = null;
	ZoomWebView webView = null;
	PageDisplay pageDisplay = null;
	private BookStatusBridge bookStatusBridge = null;
	ActionBar actionBar = null;
	/**
	 * Found in onCreateOptionsMenu; onOptionsItemSelected shows one and hides the other.
	 */
	MenuItem playItem = null, stopItem = null;
	/**
	 * toggleActionBar posts hideActionBarTask on this handler, and callers remove any pending post
	 * first, so at most one auto-hide is queued.
	 */
	private Handler handler = null;
	private Runnable hideActionBarTask = null;
	boolean actionBarShown;
	/**
	 * While this is non-null, toggleActionBar only finishes the action mode; exitSelectionMode
	 * sets it back to null.
	 */
	ActionMode actionMode = null;
	/**
	 * True from turnPageForward or turnPageBack until the delayed reset in scheduleAnimationReset
	 * clears it.
	 */
	boolean pageTurning = false;
	/**
	 * Read once in onCreate from "debug_animation"; when true, latchPageImage draws red text onto
	 * the snapshot.
	 */
	private boolean debugAnimation = false;
	// *** BEGIN Animation definitions
	
	ArrayList<Animation> inAnimations = new ArrayList<Animation>() {{
    	// Indexed by ANIMS values. Each TranslateAnimation takes fromX, toX, fromY and toY as
    	// fractions of the view's own size, so 1.0 to 0.0 slides the page in from the right and
    	// 0.0 to -1.0 slides it out to the left.
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // IN_NEXTPAGE_LTR
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, -1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // OUT_NEXTPAGE_LTR
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // IN_NEXTPAGE_RTL
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // OUT_NEXTPAGE_RTL
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // IN_PREVPAGE_LTR
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // OUT_PREVPAGE_LTR
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // IN_PREVPAGE_RTL
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, -1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // OUT_PREVPAGE_RTL
    }};
	
    /**
     * Same index layout as inAnimations, but the outgoing entries are null, so the old page would
     * get no animation. This list is not in animationSets.
     */
    private ArrayList<Animation> sparseAnimations = new ArrayList<Animation>() {{
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // IN_NEXTPAGE_LTR
    	add(null); // OUT_NEXTPAGE_LTR
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // IN_NEXTPAGE_RTL
    	add(null); // OUT_NEXTPAGE_RTL
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // IN_PREVPAGE_LTR
    	add(null); // OUT_PREVPAGE_LTR
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // IN_PREVPAGE_RTL
    	add(null); // OUT_PREVPAGE_RTL
    }};
	/**
	 * Maps each slot name to its index in the animation lists: even values are incoming and odd
	 * values are outgoing, e.g. IN_PREVPAGE_RTL is 6 and OUT_PREVPAGE_RTL is 7.
	 */
	enum ANIMS {
    	IN_NEXTPAGE_LTR(0),
		OUT_NEXTPAGE_LTR(1),
    	IN_NEXTPAGE_RTL(2),
		OUT_NEXTPAGE_RTL(3),
    	IN_PREVPAGE_LTR(4),
		OUT_PREVPAGE_LTR(5),
    	IN_PREVPAGE_RTL(6),
		OUT_PREVPAGE_RTL(7);
		private final int val;
    	ANIMS(int val) { this.val = val; }
    	public int getValue() { return val; }
    };
    /**
     * The outgoing entries move from 0.0 to 0.0, so the old page stays in place while the incoming
     * page slides over it. onCreate puts the incoming entries (even indices) on top in z-order.
     */
    ArrayList<Animation> zAdjustAnimations = new ArrayList<Animation>() {{
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // IN_NEXTPAGE_LTR
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // OUT_NEXTPAGE_LTR
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // IN_NEXTPAGE_RTL
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // OUT_NEXTPAGE_RTL
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // IN_PREVPAGE_LTR
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // OUT_PREVPAGE_LTR
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // IN_PREVPAGE_RTL
    	add(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f,	Animation.RELATIVE_TO_SELF, 0.0f)); // OUT_PREVPAGE_RTL
    }};
    
    /**
     * Groups the lists so that onCreate can give every animation in them the same duration in one
     * loop.
     */
    private ArrayList<ArrayList<Animation>> animationSets = new ArrayList<ArrayList<Animation>>() {{
    	add(inAnimations);
    	add(zAdjustAnimations);
    }};
    
    /**
     * Starts as inAnimations.
     */
    ArrayList<Animation> activeAnimations = inAnimations;
	// *** END Animation definitions

	String selectedText = null;
	/**
	 * Sent as the "rangy" extra when a selection is bookmarked from the action mode.
	 */
	String rangyData = "";
    
    SharedPreferences preferences;
    /**
     * Exists only on KitKat and later; exitSelectionMode checks the version before using it.
     */
    TextSelectionSupport textSelection;
	/**
	 * Its visibility is set by updateBookmarkButton.
	 */
	ImageButton bookmarkedButton;
	
	Tracker analyticsTracker;

	/**
	 * Queries the book's loc ids and rangy data by DC identifier and turns them into JSON text.
	 * The result fills template slot {8} and also goes to updateMarkedPassages. A database failure
	 * is thrown to the caller.
	 */
	private String bookmarkJsonFor(EpubBook currentBook) throws BookmarksSQLException {
		BookmarksDatabase bmdb = BookmarksDatabase.getInstance(getBaseContext());
		return BookmarksDatabase.jsonifySelectedRanges(bmdb.queryLocidsAndRangy(currentBook.getDcIdentifier()));
	}
	
	/**
	 * Fills the readium template and loads it into the given view, then starts a bookmark sync
	 * only when the book differs from the DC identifier last stored. onCreate clears that key, so
	 * the first load after creation always syncs, and a reload after a preference change for the
	 * same book skips the sync.
	 */
	private void loadReadiumPage(EpubBook currentBook, ZoomWebView theWebView, String jumpIntoChapterByURL) {
		// The cast drops any fraction, e.g. a size of 16.5 becomes "16".
		String fontSize = String.valueOf((int)PreferencesActivity.fontSize(preferences));
		String backgroundTheme = preferences.getString("DISP_PREF.background_theme", "default");
		
		// BEGIN: Compute {{Style|Script}}Injection
		String lineHeight = preferences.getString("DISP_PREF.line_spacing", "100%");
		// Fills the line-height style resource with the spacing preference and an empty second
		// argument.
		lineHeightStyle = String.format(Locale.US, getString(R.string.style_line_height_query_string_background), lineHeight, "");
		String font = preferences.getString("DISP_PREF.font", null);
		// Empty when no font preference is set; otherwise it links the fonts stylesheet and sets
		// the paragraph font, e.g. "serif" gives p { font-family: serif }.
		fontStyle = font == null ? "" : String.format(Locale.US, "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/www/css/_fonts.css\" /><style type=\"text/css\">p { font-family: %1$s }</style>", font);
		// END: Compute {{Style|Script}}Injection
		try {
			AssetFile templateFile = AssetLoader.open(this, getAssets(), "www", "/readium/index.html");
			// The buffer is sized from available() and filled by a single read.
			byte bytes[] = new byte[(int)templateFile.stream.available()];
	    	templateFile.stream.read(bytes);
	    	templateFile.stream.close();
			// Escaped so the value can sit inside a JavaScript string in the template.
			final String lastPageRead = StringEscapeUtils.escapeEcmaScript(currentBook.getLastPageRead());

			String bookmarkJSON = bookmarkJsonFor(currentBook);

			Log.d("ReadActivity", "ReadActivity: (BOOKMARK) lastPageRead=" + lastPageRead);
			
			// The template text itself is the format pattern, so any literal percent sign in the
			// HTML must appear as %% in the asset. Slot {7} with an opaque color such as
			// 0xFF3366CC becomes 0x3366CC, which is passed as the int 3368652.
			String filledTemplateFile = String.format(Locale.US, new String(bytes),
					"file://" + currentBook.getBookDirectory(),	// {0}
					backgroundTheme,				// {1}
					fontSize,						// {2}
					jumpIntoChapterByURL,			// {3}
					getResources().getConfiguration().orientation, // {4}
					currentBook.getBookName(), // {5}
					lastPageRead, // {6}
					getResources().getColor(R.color.top_action_bar_color)&0x00FFFFFF, // {7} The masking is to remove the alpha
					bookmarkJSON); // {8}
			// This base URL makes relative script and style references in the template resolve
			// inside the readium asset folder.
			theWebView.loadDataWithBaseURL("file:///android_asset/www/readium/", filledTemplateFile, "text/html", "utf-8", null);
		} catch (BookmarksSQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		

    	String lastDC_IDENTIFIER = preferences.getString("readactivity.last_DC_IDENTIFIER", null);
    	if (!currentBook.getDcIdentifier().equals(lastDC_IDENTIFIER)) {
    		SharedPreferences.Editor editor = preferences.edit();
    		editor.putString("readactivity.last_DC_IDENTIFIER", currentBook.getDcIdentifier());
    		editor.commit();
    		Log.d("ReadActivity", "Will sync annotated bookmarks after having updated PreferencesActivity.LAST_DC_IDENTIFIER to " + currentBook.getDcIdentifier());
    		// Sync the annotated bookmarks
    		BookmarkSync.start(new BookmarkSyncJob(getBaseContext(), preferences, currentBook.getDcIdentifier()));
    	} else {
    		Log.d("ReadActivity", "Skipping annotated bookmarks sync due to unchanged epubmgr.getField_DC_IDENTIFIER() = " + currentBook.getDcIdentifier());
    	}

	}
	
	/**
	 * Configures the WebView and binds it to this book before the first load. JavaScript drives
	 * the reader, DOM storage is on and caching is off. From API 16, file pages may read other
	 * file URLs but not content from other origins. On debuggable builds from KitKat, remote
	 * content debugging is enabled.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setupWebView(final EpubBook currentBook, String jumpIntoChapterByURL) {
		ZoomWebView theWebView = (ZoomWebView)findViewById(R.id.epubview);
		// onPrepareOptionsMenu reads currentBook's TOC, so it must run again now that the book is
		// set.
		invalidateOptionsMenu(); // Cause onPrepareOptionsMenu to run again
		WebSettings settings = theWebView.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			settings.setAllowUniversalAccessFromFileURLs(false);
			settings.setAllowFileAccessFromFileURLs(true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					WebView.setWebContentsDebuggingEnabled(true);
				}
			}
		}
		theWebView.setWebViewClient(new ReaderWebViewClient(this, currentBook));
		theWebView.setWebChromeClient(new ReaderWebChromeClient(this));
	

		bookStatusBridge = new BookStatusBridge(this, currentBook, pageDisplay);
		// Added before loadReadiumPage because an object passed to addJavascriptInterface becomes
		// visible to scripts only after the next page load; the page sees it as "bookstatus".
		theWebView.addJavascriptInterface(bookStatusBridge, "bookstatus");
		// Layout type 2 passes 10.0f instead of 1.0f; the same type also selects the fixed-layout
		// menu in onCreateOptionsMenu.
		theWebView.setPageTurnListener(this, currentBook.getLayoutType() == 2 ? 10.0f : 1.0f);
		theWebView.setActionModeEnablers(new ActionModeEnabler(this, currentBook) );
		loadReadiumPage(currentBook, theWebView, jumpIntoChapterByURL);
	}
	
	private static String jsStringLiteral(String s) {
		// The extra 2 covers the quotes; escapes grow the builder past this size as needed.
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		sb.append('"');
		return sb.toString();
	}

	/**
	 * Without "?r=" the whole string is passed as a TOC URL. Otherwise the text after the last
	 * "?r=" is passed as the chapter URL together with the book's base URL, e.g. "x?r=ch1.xhtml"
	 * gives "ch1.xhtml".
	 */
	private void jumpIntoChapter(String jumpTo, WebView theWebView) {
		int beginCfi = jumpTo.lastIndexOf("?r=");
		if (beginCfi == -1) {
			Log.d("ReadActivity", "1.5: Trying to jump from TOC/search into chapter by absolute URL: >" + jumpTo + "<");
			theWebView.loadUrl("javascript:globalEpubReader.jumpIntoChapterByTocURL(" + jsStringLiteral(jumpTo) + ")");
		} else {
			int chapterUrlStart = beginCfi+"?r=".length();
			String chapterUrl = jumpTo.substring(chapterUrlStart);
			String baseUrl = currentBook.getBaseUrl();
			if (baseUrl.startsWith("file:///android_asset/TOC/")) {
				baseUrl = baseUrl.substring("file:///android_asset/TOC/".length()); // Make baseUrl relative to the TOC base
			}
			Log.d("ReadActivity", "1.5: Trying to jump from TOC/search into chapter by URL: >" + jumpTo + "< cut off to >" + chapterUrl + "<, baseURL >" + baseUrl + "<");
			theWebView.loadUrl("javascript:globalEpubReader.jumpIntoChapterByTocURL(" + jsStringLiteral(chapterUrl) + "," + jsStringLiteral(baseUrl) + ")");
		}
	}
    
	/**
	 * Pushes the current highlight JSON to the page, then checks for a bookmark in the current
	 * spine item between the page start and end. The button is shown only if one is found; a query
	 * failure leaves it hidden.
	 */
	final void updateBookmarkButton() {
		boolean shallBeVisible;
		BookmarksDatabase bmdb;
		try {
			String jsonified = bookmarkJsonFor(currentBook);
			webView.loadUrl("javascript:globalEpubReader.updateMarkedPassages(" + jsonified + ")");
		} catch (BookmarksSQLException e) {
			e.printStackTrace();
		}
		bmdb = BookmarksDatabase.getInstance(getBaseContext());
		Cursor localCursor = bmdb.queryBookmarksByLocation(currentBook.getDcIdentifier(), currentBook.getSpineItemId());
		try {
			shallBeVisible = BookmarksDatabase.hasBookmarkOnPage(localCursor, currentBook.getPageStart(), currentBook.getPageEnd());
		} catch (BookmarksSQLException e) {
			e.printStackTrace();
			shallBeVisible = false;
		}
		bookmarkedButton.setVisibility(!shallBeVisible ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * Exceptions from dismiss() are logged and swallowed, and the reference is always cleared, so
	 * the next show creates a new dialog and a repeated call only resets the flag.
	 */
	final void dismissWaitDialog() {
		waitDialogShown = false;
		if (waitDialog != null) {
			try {
				waitDialog.dismiss();
			} catch (Exception e) {
				Log.d("ReadActivity", "ReadActivity.dismissWaitAnimation: dismiss() threw an exception: " + e.getMessage());
				e.printStackTrace();
			}
			waitDialog = null;
		}
	}

	/**
	 * Unlike dismissWaitDialog, this does not catch exceptions from dismiss(). Callers show an
	 * alert dialog after it returns.
	 */
	private void finishWithError() {
		waitDialogShown = false;
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
        }
		finish();
	}

	/**
	 * @return true iff the static image view was displayed and has been replaced by the web view
	 */
	final boolean switchToWebView() {
		if (viewAnimator.getDisplayedChild() == 1) {
			// Animations are cleared so the swap back happens at once.
			viewAnimator.setInAnimation(null);
			viewAnimator.setOutAnimation(null);
			viewAnimator.setDisplayedChild(0);
			return true;
		}
		return false;
	}
	
	/**
	 * After 1000 ms, restores the web view and clears pageTurning. Both a page turn and
	 * onPageStateChanged schedule this, so two runs can be queued; the later run finds child 0
	 * already displayed and only clears the flag again.
	 */
	private void scheduleAnimationReset() {
		new Handler().postDelayed(new Runnable() {
		    public void run() {
		    	switchToWebView();
		    	pageTurning = false;
		    }
		}, 1000);
	}

	/**
	 * Draws the WebView into a bitmap of the same size and shows it instantly in place of the
	 * WebView, so the script's page change happens behind the snapshot. ARGB_8888 uses 4 bytes per
	 * pixel, e.g. 1080×1920 takes 8,294,400 bytes on each turn.
	 */
	private void latchPageImage() {
		Log.d("ReadActivity", "0.15: Latch image into ImageView");
		ImageView staticView = (ImageView)findViewById(R.id.image_static_view);
		
		Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        webView.draw(canvas);
        
        if (debugAnimation) {
        	Paint p = new Paint();
        	p.setColor(Color.RED);
        	p.setTextSize(50);
        	canvas.drawText("ImageView - debugging animation", 50, 50, p);
        }
        
        staticView.setImageBitmap(bitmap);
        
		Log.d("ReadActivity", "0.15: Finished latching image into ImageView");
		
		viewAnimator.setInAnimation(null);
		viewAnimator.setOutAnimation(null);
		viewAnimator.setDisplayedChild(1);
		Log.d("ReadActivity", "0.15: started to display the ImageView");

	}

	/**
	 * @return file URL of the epub directory inside the cache directory
	 */
	final String getEpubDirUrl() {
		return "file://" + getCacheDir() + "/epubdir";
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		Log.d("ReadActivity", "ActionModeCallback:onActionItemClicked id=" + item.getItemId());
		switch (item.getItemId()) {
		case R.id.menu_clipboard:
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(currentBook.getTitle(), selectedText);
			clipboard.setPrimaryClip(clip);
			Log.d("ReadActivity", "Copied selected passage to clipboard: "	+ selectedText);
			mode.finish();
			break;
		case R.id.menu_bookmark:
			Intent intent = new Intent(getBaseContext(), BookmarkEntryActivity.class);
			intent.putExtra("dcIdentifier", currentBook.getDcIdentifier());
			intent.putExtra("locid", currentBook.getLastPageRead());
			intent.putExtra("rangy", rangyData);
			intent.putExtra("spineItemId", currentBook.getSpineItemId());
			intent.putExtra("defaultText", pageDisplay.getDefaultText(currentBook.getLayoutType()));
			intent.putExtra("selectedText", selectedText);
			Log.d("ReadActivity", "(bookmark debug) going to invoke BookmarkEntryActivity with bookmarkToJson(locid)=" + currentBook.getLastPageRead() + " and spine=" + currentBook.getSpineItemId());
			startActivity(intent);
			mode.finish();
			break;
		case R.id.menu_share:
			// Create the Intent for the share
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			// Set the text
			intent.putExtra(Intent.EXTRA_TEXT, selectedText + currentBook.getShareSignature());
			Log.d("ReadActivity", "Going to share selected passage: " + selectedText);

			startActivity(intent);
			mode.finish();
			break;
		case R.id.menu_facebook:
			((EpubReaderApplication)getApplication()).getFacebookHelper().shareSelection(this, currentBook, selectedText, new FacebookShareCallback(this) );
			mode.finish();
			break;
		default:
			mode.finish();
			break;
		}
		return true;
	}
	
	@Override
	public void turnPageForward() {
		latchPageImage();
		if (webView != null) {
			if (bookStatusBridge != null) {
				bookStatusBridge.setPageMovementDirectionForAnimation(2);
			}
			pageTurning = true;
			webView.loadUrl("javascript:globalEpubReader.pageRight()");
			scheduleAnimationReset();
		}
	}

	@Override
	public void turnPageBack() {
		latchPageImage();
		if (webView != null) {
			if (bookStatusBridge != null) {
				bookStatusBridge.setPageMovementDirectionForAnimation(1);
			}
			pageTurning = true;
			webView.loadUrl("javascript:globalEpubReader.pageLeft()");
			scheduleAnimationReset();
		}
	}
	
	@Override
	public void toggleActionBar() {
		Log.d("ReadActivity", "ReadActivity: Entered onClick()");
		if (actionMode != null) {
			actionMode.finish();
		} else {
				handler.removeCallbacks(hideActionBarTask);
				if (actionBar.isShowing()) {
					actionBar.hide();
					actionBarShown = false;
					pageDisplay.update();
				} else {
					actionBar.show();
					actionBarShown = true;
					pageDisplay.update();
					handler.postDelayed(hideActionBarTask, getResources().getInteger(R.integer.action_bar_visible_mSec));
				}
			
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					clickGrouper.addClick(System.currentTimeMillis());
				}
			}
	}

	@Override
	public void onPageStateChanged() {
		pageDisplay.update();
		scheduleAnimationReset();
	}

	@Override
	public void exitSelectionMode() {
        Log.d("ReadActivity", "exitSelectionMode() has been invoked.");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			textSelection.endSelectionMode();
		}
		actionMode = null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if ( resultCode == RESULT_OK && requestCode == 8518) {
			if (intent.hasExtra("CFI")) {
				String cfi = intent.getExtras().getString("CFI");
				WebView theWebView = (WebView)findViewById(R.id.epubview);
				Log.d("ReadActivity", "1.5: calling jumpIntoChapter(cfi=" + cfi + ") from TOC");
				jumpIntoChapter( cfi, theWebView);
			} else if (intent.hasExtra("bookmark")) {
				String theLocId = intent.getExtras().getString("bookmark");
				Log.d("ReadActivity", "as a result of bookmark selection, wishing to jump to locid=" + theLocId);
				WebView theWebView = (WebView)findViewById(R.id.epubview);
				theWebView.loadUrl("javascript:globalEpubReader.jumpToBookmark(" + theLocId + ",null)");
			} else {
				Log.d("ReadActivity", "TocActivity failed to return CFI");
			}
			// Makes onPrepareOptionsMenu run again so the TOC and bookmark items are recomputed.
			invalidateOptionsMenu();
		} else if ( resultCode == RESULT_OK && requestCode == 8528) {
			if (intent.hasExtra("CFI")) {
				String cfi = intent.getExtras().getString("CFI");
				String query = intent.getExtras().getString("query");
				
				Log.d("ReadActivity", "as a result of search, wishing to jump to CFI=" + cfi);

				WebView theWebView = (WebView)findViewById(R.id.epubview);
				Log.d("ReadActivity", "1.5: calling loadUrl(jsonified=" + cfi + ") from search");
				if (query != null) {
					theWebView.loadUrl("javascript:globalEpubReader.jumpToBookmark(" + cfi + "," + jsStringLiteral(query) + ")");
				} else {
					theWebView.loadUrl("javascript:globalEpubReader.jumpToBookmark(" + cfi + ",null)");
				}
				
        } else {
			Log.d("ReadActivity", "SearchActivity failed to return CFI");
		}
	} else {
		Log.d("ReadActivity", "onActivityResult trying Facebook's callback for requestCode=" + requestCode + " and resultCode=" + resultCode);
		Log.d("ReadActivity", "Facebook's callback result = " + ((EpubReaderApplication)getApplication()).getFacebookHelper().getCallbackManager().onActivityResult(requestCode, resultCode, intent));
	}

    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read);

		EpubReaderApplication application = (EpubReaderApplication)getApplication();
		analyticsTracker = application.getTracker();

		// Keeps the screen on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		pageDisplay = new PageDisplay((TextView) findViewById(R.id.textViewPageOfPages),
				(TextView)findViewById(R.id.textViewBookName),
				(View)findViewById(R.id.captionlayout),
				getResources().getConfiguration().locale,
				getResources(),
				new PageDisplayCallback(this));
		
		actionBar = getActionBar();
		
		
		if (getResources().getBoolean(R.bool.action_bar_set_display_show_title_enabled)) {
			actionBar.setTitle(R.string.epub_reader_title);
			actionBar.setDisplayShowTitleEnabled(true);
		} else {
			actionBar.setDisplayShowTitleEnabled(false);
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The bar starts hidden; pageDisplay.update() follows every change of actionBarShown.
		actionBar.hide();
		actionBarShown = false;
		pageDisplay.update();
		handler = new Handler();
		hideActionBarTask = new HideActionBarTask(this);
		
		webView = (ZoomWebView) findViewById(R.id.epubview);

		viewAnimator = (ViewAnimator)findViewById(R.id.animate);
		// Start out showing the web view
		switchToWebView();
		
		// Gives every non-null animation in both sets a duration of 500 ms.
		for (ArrayList<Animation> alAnimation: animationSets) {
			for (Animation animationA: alAnimation) {
				if (animationA != null) {
					animationA.setDuration(500);
				}
			}
		}
    	// Steps through indices 0, 2, 4 and 6, the incoming slots, so the new page draws above the
    	// old one.
    	for (int i = 0; i < zAdjustAnimations.size(); i += 2) {
    		zAdjustAnimations.get(i).setZAdjustment(Animation.ZORDER_TOP);
    	}
    	
    	preferences = application.getPreferences();
    	debugAnimation = preferences.getBoolean("debug_animation", false);
    	preferences.registerOnSharedPreferenceChangeListener(this);
    	
    	// Clearing the key makes the first loadReadiumPage call sync bookmarks even when the same
    	// book is reopened.
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString("readactivity.last_DC_IDENTIFIER", null);
    	editor.commit();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					WebView.setWebContentsDebuggingEnabled(true);
				}
			}
		}

	    // From KitKat, TextSelectionSupport handles selection. Older versions use a long-click
	    // listener, a ClickGrouper that groups clicks_group_size clicks within
	    // clicks_group_interval_msec, and an action-down listener for selection mode.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    	Log.d("ReadActivity", "creating TextSelectionSupport instance");
	        textSelection = TextSelectionSupport.support(this, webView, webView);
	        textSelection.setSelectionListener( new TextSelectionListener(this)	);
		} else {
			webView.setOnLongClickListener(new WebViewLongClickListener(this));
			webView.setLongClickable(true);
			
			clickGrouper = new ClickGrouper(
					getResources().getInteger(R.integer.clicks_group_interval_msec), // Interval within which clicks are grouped
					getResources().getInteger(R.integer.clicks_group_size), // How many clicks make up a group
					new ClickGroupCallback(this) );

			webView.setOnActionDownInSelectionModeListener(new ActionDownInSelectionModeListener(this));
		}
	    
	    bookmarkedButton = (ImageButton) findViewById(R.id.bookmarkedImageButton);
	    bookmarkedButton.setOnClickListener( new BookmarkButtonClickListener(this) );
	    
		Bundle extras = getIntent().getExtras();
		// Without extras there is no book id, so the activity just finishes.
		if (extras == null) {
			finish();
		} else {
    		int epubId = extras.getInt("epub");
			waitDialogShown = true;
			if (waitDialog == null) {
				waitDialog = ProgressDialog.show(this, getString(R.string.preparing_the_digital_book_for_display),
						getString(R.string._please_wait_), true);
			}
			
			try {
				// Loads the row whose _id equals the "epub" extra, passed as a bound parameter.
				currentBook = EpubDatabase.getInstance(getApplicationContext()).loadBook(new EpubBook(getBaseContext()),
						"WHERE _id=?", new String[] {String.valueOf(epubId)});
			} catch (EpubSQLException e2) {
				// I failed to load from the database
				finishWithError();
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.epub_error_internal_db_error).setMessage(e2.toString());
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
				return;
			}
			
			try {
				// A book that is not yet unpacked is unpacked, and the record is updated so the
				// next open skips this step.
				if (!currentBook.isUnpacked()) {
					currentBook.unpack(EpubUnzipper.getInstance(getApplicationContext()));
					try {
						EpubDatabase.getInstance(getApplicationContext()).updateBook(currentBook, true);
					} catch (EpubSQLException e2) {
						e2.printStackTrace();
						finishWithError();
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setTitle(R.string.epub_error_internal_db_error).setMessage(e2.toString());
						AlertDialog alertDialog = alert.create();
						alertDialog.show();
						return;
					}
				}
				pageDisplay.setBookName(currentBook.getBookName());
				setupWebView(currentBook, null);
			} catch (BadEpubException e) {
				finishWithError();
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.epub_error_unzip_failure).setMessage(getString(e.getMessageId()) + "\n" + e.getDetails());
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
				return;
			}
    	}
	}

	/** Create the menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The null check covers a menu created when the book failed to load; layout type 2 gets
		// the fixed-layout menu.
		getMenuInflater().inflate(currentBook != null && currentBook.getLayoutType() == 2
				? R.menu.read_fixed_layout : R.menu.read, menu);
		playItem = menu.findItem(R.id.action_play);
		stopItem = menu.findItem(R.id.action_stop);
		return true;
	}

	@Override
	protected void onDestroy() {
    	Log.d("ReadActivity", "entered onDestroy");
    	
    	// Unregistering stops preference changes from reloading a destroyed page.
    	preferences.unregisterOnSharedPreferenceChangeListener(this);
		dismissWaitDialog();
		super.onDestroy();
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
        // Search intents start SearchActivity with request 8528, and its CFI result is handled in
        // onActivityResult.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
          String query = intent.getStringExtra(SearchManager.QUERY);
          Intent intent2 = new Intent(getApplicationContext(), SearchActivity.class);
          intent2.putExtra("epub", currentBook.getId());
          intent2.putExtra("query", query );
          startActivityForResult(intent2, 8528);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item first hides the bar and cancels the pending auto-hide. TOC opens only when
		// the book has a non-empty TOC and shows a toast otherwise; play and stop toggle the media
		// overlay and swap which of the two items is visible.
		handler.removeCallbacks(hideActionBarTask);
		actionBar.hide();
		actionBarShown = false;
		pageDisplay.update();
		switch (item.getItemId()) {
		case android.R.id.home: 
			Intent intent2 = new Intent(getBaseContext(), EpubBookListActivity.class);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent2);
            break;
		case R.id.action_settings:
			startActivity(new Intent(getBaseContext(), PreferencesActivity.class));
			break;
		case R.id.action_help:
			intent2 = new Intent(getBaseContext(), HelpActivity.class);
			intent2.putExtra("filetoshow", new String[] {"www", "/help/about.html"});
			startActivity(intent2);
			break;
		case R.id.action_toc:
    		if (currentBook.getToc() != null && !currentBook.getToc().isEmpty()) {
	            intent2 = new Intent(getBaseContext(), TocActivity.class);
	            intent2.putExtra("epub", currentBook.getId());
    			startActivityForResult(intent2, 8518);
    		} else {
            	Toast.makeText(this, getString(R.string.toast_nonexistent_toc), Toast.LENGTH_SHORT).show();
                    }
                    break;
		case R.id.action_search:
			Log.d("ReadActivity", "Search was requested");
			onSearchRequested();
			break;
		case R.id.action_bookmark:
			intent2 = new Intent(getBaseContext(), BookmarkDisplayActivity.class);
	        intent2.putExtra("epub", currentBook.getId());
			startActivityForResult(intent2, 8518);
			break;
		case R.id.action_play:
			webView.loadUrl("javascript:globalEpubReader.enableMediaOverlay()");
			playItem.setVisible(false);
			stopItem.setVisible(true);
			break;
		case R.id.action_stop:
			webView.loadUrl("javascript:globalEpubReader.disableMediaOverlay()");
			playItem.setVisible(true);
			stopItem.setVisible(false);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
    	Log.d("ReadActivity", "entered onPause");
    	
		// The book state is saved on a background task so pausing does not wait for storage.
		BookStateSaveRequest saveTask = new BookStateSaveRequest(currentBook, preferences);
	    new BookStateSaver().execute(saveTask);
    	
		dismissWaitDialog();
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
   		// With a TOC, a stored value of 0 shows the TOC item and hides the bookmark item, and any
   		// other value does the reverse. Without a TOC only the bookmark item is made visible, and
   		// the TOC item keeps its menu default.
   		if (currentBook.getToc() != null && !currentBook.getToc().isEmpty()) {
   			switch (preferences.getInt("readactivity.TOCvsBookmarkMemory", 0)) {
   				case 0: // Start with TOC
   					menu.findItem(R.id.action_toc).setVisible(true);
   					menu.findItem(R.id.action_bookmark).setVisible(false);
   					break;
   				default:
   					menu.findItem(R.id.action_toc).setVisible(false);
   					menu.findItem(R.id.action_bookmark).setVisible(true);
   					break;
   			}
    	} else {
   			menu.findItem(R.id.action_bookmark).setVisible(true);
    	}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
    	Log.d("ReadActivity", "Entered onResume()");
		super.onResume();
		// Fetch data from the cloud first unless that is not needed
		if (!CloudPrefs.isSyncDisabled(preferences)) {
			CloudSyncRequest getCloudData = new BookmarkCloudSyncRequest(this, currentBook, preferences);
		    new CloudSyncTask().execute(getCloudData);
		} else {
			updateBookmarkButton();
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any DISP_PREF key reloads the whole template with the new values; a wait dialog is
		// opened only if none is showing.
		if (key.startsWith("DISP_PREF.")) { // Reload the page with the new display preferences
			if (waitDialog == null) {
				waitDialogShown = true;
				waitDialog = ProgressDialog.show(this, getString(R.string.updating_display_according_to_new_preferences),
						getString(R.string._please_wait_), true);
			}

			ZoomWebView theWebView = (ZoomWebView) findViewById(R.id.epubview);
			loadReadiumPage(currentBook, theWebView, null);
		}
	}
	
	@Override
	protected void onStart() {

		super.onStart();

		// Sends a screen view and a start event to analytics; onStop sends the matching stop
		// event.
		analyticsTracker.setScreenName("Activity~ReadActivity");
		analyticsTracker.send
		(new HitBuilders.AppViewBuilder().build());

		// Activity Event Tracking
		analyticsTracker.send
		(new HitBuilders.EventBuilder()
		.setCategory("Activity").setAction("Start").setLabel("Activity~ReadActivity").build()
				);

	}

	@Override
	protected void onStop() {

		super.onStop();

		// Send a screen view.
		analyticsTracker.send
		(new HitBuilders.AppViewBuilder().build());

		// Activity Event Tracking
		analyticsTracker.send
		(new HitBuilders.EventBuilder()
		.setCategory("Activity").setAction("Stop").setLabel("Activity~ReadActivity").build()
				);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback){
		Log.d("ReadActivity", "entered onWindowStartingActionMode()");
		return super.onWindowStartingActionMode(callback);
	}
}
