/*
 * Displays an EPUB book inside a WebView that runs a JavaScript reader page, and turns taps, menu
 * choices and results from other screens into calls on that page's globalEpubReader object.
 * onCreate loads the book record from the database and unzips it if needed. onResume fetches the
 * cloud bookmark, and its callbacks call setupBook, which passes the book directory, display
 * preferences, bookmark and marked passages to the page through loadReadiumContent. A page turn
 * first snapshots the WebView into an ImageView shown by a ViewAnimator, then asks the script to
 * turn. The view returns to the WebView with a slide animation in showWebViewWithAnimation, or
 * after a one-second fallback. The WebView is held by the application object and reused, so
 * onStart attaches it to this layout and onStop detaches it again.
 */
package com.sysalin.library.read;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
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
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.bossturban.webviewmarker.TextSelectionSupport;
import com.google.android.gms.analytics.Tracker;
import com.sysalin.epub.epubreader.BadEpubException;
import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubReaderApplication;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.EpubSQLException;
import com.sysalin.epub.epubreader.EpubSearchRemover;
import com.sysalin.epub.epubreader.FacebookSharer;
import com.sysalin.epub.epubreader.HelpActivity;
import com.sysalin.epub.epubreader.LocalizedAssets;
import com.sysalin.epub.epubreader.PreferencesActivity;
import com.sysalin.epub.epubreader.R;
import com.sysalin.epub.epubreader.StaticUIFunctions;
import com.sysalin.epub.epubreader.TocActivity;
import com.sysalin.library.bookmark.BookmarkDisplayActivity;
import com.sysalin.library.bookmark.BookmarkDisplayPageActivity;
import com.sysalin.library.bookmark.BookmarkEntryActivity;
import com.sysalin.library.bookmark.BookmarksDatabase;
import com.sysalin.library.bookshelf.EpubBookDetailActivity;
import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.library.cloud1.CloudAnnotGetTask;
import com.sysalin.library.cloud1.CloudBookmarkRetrieveTask;
import com.sysalin.library.cloud1.CloudBookmarkUpdateTask;
import com.sysalin.library.cloud1.CloudLogcat;
import com.sysalin.library.cloud1.CloudMsgSendTask;
import com.sysalin.library.cloud1.CloudStaticFunctions;
import com.sysalin.library.search.SearchActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Besides the Activity lifecycle, the class receives the touch and selection callbacks (onClick,
 * onNextPage, onPreviousPage, onGestureEnd, onActionItemSelected, exitSelectionMode) and listens
 * to shared preference changes so that a display setting changed elsewhere reloads the book.
 */
public class ReadActivity extends android.support.v4.app.FragmentActivity implements ActionBar.OnNavigationListener, SharedPreferences.OnSharedPreferenceChangeListener, ZoomTouchEventProcessor.ReadInteractionListener {

    /**
     * Created in onCreate only on API 19 and above; below that it stays null, is handed to
     * attachReadActivity as null, and exitSelectionMode guards its use with the same version
     * check.
     */
    TextSelectionSupport textSelectionSupport;

    /**
     * Read once from the "debug_animation" preference; when true, each latched snapshot gets a red
     * label so the ImageView can be told apart from the live WebView on screen.
     */
    private boolean debugAnimation;

    private EpubRecord epubBook = null;
    /**
     * The same instance the application holds, so it keeps its loaded reader page between
     * ReadActivity instances.
     */
    private DelayedLoadWebView webView = null;
    /**
     * Both stay null until loadReadiumContent builds them; getStyleHtml returns their
     * concatenation.
     */
    private String lineHeightQuery = null, fontStyle=null;

    /**
     * Within this class, waitDialog and waitDialogShowing are only read or changed while holding
     * this monitor.
     */
    public Object lock = new Object();
    public ProgressDialog waitDialog = null;
    /**
     * Set true whenever a wait dialog is requested and false on every dismissal path.
     */
    public boolean waitDialogShowing = false;
    /**
     * From a boolean resource; on e-ink devices the keep-screen-on flag, the page snapshot and all
     * page-flip animations are skipped.
     */
    private boolean isEInk;

    /**
     * Child 0 holds the live WebView and child 1 the snapshot ImageView; switchToWebView and
     * showWebViewWithAnimation both rely on these indices.
     */
    private ViewAnimator pageAnimator = null;
    private StatusLine pageStatus = null;
    private ActionBar actionBar = null;

    private MenuItem playMenuItem = null;
    private MenuItem stopMenuItem = null;

    /**
     * Mirrors whether this class last showed or hid the action bar, because getPageOffset reads
     * this flag rather than asking the bar; every show or hide below updates it and then calls
     * pageStatus.render().
     */
    private boolean actionBarVisible;

    private Handler handler = null;

    /**
     * Posted with a delay of action_bar_visible_mSec to hide the bar again; clicks, seek-bar
     * movement and menu choices remove it first so only one countdown is pending.
     */
    private Runnable hideActionBarTask = null;

    /**
     * Non-null while the selection menu is open; onClick then only ends the selection, and
     * exitSelectionMode resets it to null so the next selection can start a new one.
     */
    private ActionMode actionMode = null;
    /**
     * Fraction of the view width at each edge that turns a page on tap; onCreate replaces the
     * initial value from a resource.
     */
    private float flipMarginRatio = 0.05f;

    /**
     * Exists only below API 19, and onClick feeds it only on that range, so the two checks must
     * stay in step.
     */
    private IntervalTracker clickGroupDetector;

    public String getStyleHtml() {
        return lineHeightQuery+fontStyle;
    }

    public StatusLine getPageStatus() {
        return pageStatus;
    }

    Tracker analyticsTracker;
    private SharedPreferences preferences;

    /**
     * Set by onNextPage (direction 2) and onPreviousPage (direction 1) and consumed by
     * showWebViewWithAnimation, which picks an animation only while the flag is set and then
     * clears it.
     */
    private boolean pageFlipPending=false;
    private int pageFlipDirection;

    /**
     * Indices follow ANIMS. Values are fractions of the view's own width: IN_NEXTPAGE_LTR enters
     * from one width to the right (1.0 to 0) while OUT_NEXTPAGE_LTR leaves from 0 to one width
     * left (-1.0), so both pages move together like a push.
     */
    private ArrayList<Animation>
            slideAnimations=new ArrayList<Animation>() {
        {
            // Define the enter and exit animations for each of the four cases:
            add(new TranslateAnimation(
              Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // IN_NEXTPAGE_LTR
            add(new TranslateAnimation(
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // OUT_NEXTPAGE_LTR

            // The right-to-left entries mirror the left-to-right ones, so the next page of an RTL
            // book enters from the left (-1.0 to 0).
            add(new TranslateAnimation(
              Animation.RELATIVE_TO_SELF,-1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // IN_NEXTPAGE_RTL
            add(new TranslateAnimation(
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  1.0f,
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // OUT_NEXTPAGE_RTL

            add(new TranslateAnimation(
              Animation.RELATIVE_TO_SELF,-1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // IN_PREVPAGE_LTR
            add(new TranslateAnimation(
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  1.0f,
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // OUT_PREVPAGE_LTR

            add(new TranslateAnimation(
              Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // IN_PREVPAGE_RTL
            add(new TranslateAnimation(
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // OUT_PREVPAGE_RTL
        }
    };

    private ArrayList<Animation>
            sparseSlideAnimations =new ArrayList<Animation>() {
        {
            // Only the incoming animations of slideAnimations; the outgoing entries are null.

            add(new TranslateAnimation(
              Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // IN_NEXTPAGE_LTR

            add(null);
            add(new TranslateAnimation(
              Animation.RELATIVE_TO_SELF,-1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // IN_NEXTPAGE_RTL
            add(null);
            add(new TranslateAnimation(
              Animation.RELATIVE_TO_SELF,-1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // IN_PREVPAGE_LTR
            add(null);
            add(new TranslateAnimation(
              Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // IN_PREVPAGE_RTL
            add(null);
        }

    };

    /**
     * Same incoming entries as slideAnimations, but every outgoing entry translates from 0 to 0,
     * so the old page stays still while the new one slides over it; setAnimationDuration raises
     * the incoming entries to the top Z order so they cover it.
     */
    private ArrayList<Animation>
            noMoveAnimations =new ArrayList<Animation>() {
        {
            // Define the enter and exit animations for each of the four cases:
            add(new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // IN_NEXTPAGE_LTR
            add(new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // OUT_NEXTPAGE_LTR

            add(new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF,-1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // IN_NEXTPAGE_RTL
            add(new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // OUT_NEXTPAGE_RTL

            add(new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF,-1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // IN_PREVPAGE_LTR
            add(new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // OUT_PREVPAGE_LTR

            add(new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,  0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // IN_PREVPAGE_RTL
            add(new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,  0.0f)); // OUT_PREVPAGE_RTL
        }
    };

    /**
     * The lists whose animations setAnimationDuration updates; a list must be added here for the
     * animation-speed preference to reach it.
     */
    private ArrayList<ArrayList<Animation>>
            animationSets = new ArrayList<ArrayList<Animation>> () {{
        add(slideAnimations);
        add(noMoveAnimations);
    }};

    /**
     * Made visible by updateBookmarkButton when the current page carries a bookmark; a tap opens
     * the bookmarks of that page.
     */
    public ImageButton bookmarkButton;

    /**
     * The list showWebViewWithAnimation indexes with ANIMS; it starts as slideAnimations.
     */
    private ArrayList<Animation> currentAnimations = slideAnimations;

    /**
     * Maps each flip case to its position in the animation lists; incoming cases sit at even
     * indices and outgoing ones at odd indices, which setAnimationDuration relies on when it
     * raises the incoming ones.
     */
    private enum ANIMS {
        IN_NEXTPAGE_LTR(0), OUT_NEXTPAGE_LTR(1),
        IN_NEXTPAGE_RTL(2), OUT_NEXTPAGE_RTL(3),
        IN_PREVPAGE_LTR(4), OUT_PREVPAGE_LTR(5),
        IN_PREVPAGE_RTL(6), OUT_PREVPAGE_RTL(7);
        private final int val;
        ANIMS(int val) {
            this.val = val;
        }
        public int getIndex() { return val; }
    };

    /**
     * Filled by the selection listener and read by the action items; selectedText stays null until
     * a first selection is reported, and selectedRange goes to BookmarkEntryActivity as the
     * "rangy" extra.
     */
    private String selectedText=null, selectedRange="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CloudLogcat.log("ReadActivity","STATE CHECK: entered onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);

        EpubReaderApplication epubReaderApp = (EpubReaderApplication) getApplication();
        analyticsTracker = epubReaderApp.getTracker();
        isEInk = getResources().getBoolean(R.bool.is_eink);
        // The resource is in thousandths: a value of 50 gives 0.05, so on a view 1080 pixels wide,
        // taps within 54 pixels of either edge turn the page.
        flipMarginRatio = getResources().getInteger(R.integer.readactivity_margins_for_page_flipping) / 1000.0f;
        preferences = epubReaderApp.getDefaultPreferences();

        debugAnimation = preferences.getBoolean("debug_animation", false);

        // Make the ReadActivity aware of changes to preferences from other activities:
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Clear the DC_IDENTIFIER of the most recently opened book.  This DC_IDENTIFIER is used
        // when the book content is loaded to identify when the user has opened a new EPUB and thus
        // is in need of synchronization with the annotated bookmarks cloud database.
        SharedPreferences.Editor prefeditor = preferences.edit();
        // Storing null removes the key, so the first loadReadiumContent after each creation finds
        // no previous DC_IDENTIFIER and starts the annotation sync.
        prefeditor.putString("readactivity.last_DC_IDENTIFIER", null);
        prefeditor.commit();

        // The WebView is created only when the application holds none; if createWebView fails it
        // returns null and that null is stored in the application.
        webView = epubReaderApp.getWebView();
        if (webView==null) {
            CloudLogcat.log("ReadActivity","initializing WebView inside ReadActivity");
            webView = createWebView(epubReaderApp);
            epubReaderApp.setWebView(webView);
        }

        if (!isEInk) {
            // Enable keeping the screen on in the entire ReadActivity:
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        final TextView bookNameView = (TextView) findViewById(R.id.textViewBookName);
        // The mode provider returns getPageOffset, so render() reflects whether the action bar is
        // up; render must be called again after every change of actionBarVisible.
        pageStatus = new StatusLine(
                (TextView) findViewById(R.id.textViewPageOfPages),
                bookNameView, (SeekBar) findViewById(R.id.location_in_epub_seek_bar),
                findViewById(R.id.captionlayout), getResources().getConfiguration().locale, getResources(),
                new StatusLine.ModeProvider() {
                    @Override
                    public int getMode() {return getPageOffset();}
                });

        bookNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The book details are only opened while the status line is in its default mode.
                if (getPageOffset() == 0) {
                    Intent intent = new Intent(ReadActivity.this, EpubBookDetailActivity.class);
                    // epubBook is read at click time, so the book must have loaded by then.
                    intent.putExtra("item_id", String.valueOf(epubBook.getBookId()));
                    intent.putExtra("show_delete_refresh_buttons", 4);
                    startActivity(intent);
                }
            }
        });

        // Tablets get the large text style for the book name and page count, other devices the
        // small one.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            ((TextView)findViewById(R.id.textViewBookName)).setTextAppearance(getBaseContext(), android.R.style.TextAppearance_Large);
            ((TextView)findViewById(R.id.textViewPageOfPages)).setTextAppearance(getBaseContext(), android.R.style.TextAppearance_Large);
        } else {
            ((TextView)findViewById(R.id.textViewBookName)).setTextAppearance(getBaseContext(), android.R.style.TextAppearance_DeviceDefault_Small);
            ((TextView)findViewById(R.id.textViewPageOfPages)).setTextAppearance(getBaseContext(), android.R.style.TextAppearance_DeviceDefault_Small);
        }

        // --------------- Action Bar stuff (begin)--------------------

        actionBar = getActionBar();
        if (getResources().getBoolean(R.bool.action_bar_set_display_show_title_enabled)) {
            actionBar.setTitle(R.string.epub_reader_title);
            actionBar.setDisplayShowTitleEnabled(true);
        } else {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Specify that the Home button should show an 'Up' caret, indicating that touching
        // the button will take the user one step up in the application's hierarchy.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The bar starts hidden; a tap in the middle of the page shows it.
        actionBar.hide();
        actionBarVisible = false;

        pageStatus.render();

        handler = new Handler();
        // Also re-renders the status line, because getPageOffset drops back to 0 once
        // actionBarVisible is false.
        hideActionBarTask = new Runnable() {
            @Override
            public void run() {
                actionBar.hide();
                actionBarVisible = false;
                pageStatus.render();
            }
        };
        pageAnimator = (ViewAnimator) findViewById(R.id.animate);
        // Starts on the WebView child without animation, in case the snapshot child is displayed.
        switchToWebView();

        // The same preference and default that loadReadiumContent reads, so the speed is applied
        // here and again on each reload.
        setAnimationDuration(preferences.getInt("DISP_PREF.animation",
                  getApplicationContext().getResources().getInteger(R.integer.animation_duration_pageflipping_msec)));

        // ------------------- Activate the text selection API -----------------------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            CloudLogcat.log("ReadActivity", "creating TextSelectionSupport instance");
            textSelectionSupport = TextSelectionSupport.support(this, webView, webView);
            // These callbacks keep one action mode per selection and record the latest text and
            // range for the action items.
            textSelectionSupport.setSelectionListener(new TextSelectionSupport.SelectionListener() {
                @Override
                public void startSelection() {
                    // Guarded so repeated starts within one selection do not stack a second action
                    // mode.
                    if (actionMode == null) {
                        actionMode = startActionMode(webView.createActionModeCallback());
                    }
                }
                @Override
                public void selectionChanged(String text, String range) {
                    selectedText = text;
                    selectedRange = range;
                    CloudLogcat.log("ReadActivity", "selection was changed: text=" + selectedText + "<, range=" + selectedRange + "<");
                }
                @Override
                public void endSelection() {
                    CloudLogcat.log("ReadActivity", "endSelection");
                }
            });
        } else {
            // Below API level 19 the selection starts with a long click.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    CloudLogcat.log("ReadActivity", "a long click was recognized");
                    if (actionMode == null) {
                        actionMode = startActionMode(webView.createActionModeCallback());
                    }
                    webView.onSelectionStart(webView);
                    // Returning true consumes the long click, so the WebView's own long-press
                    // handling does not also run.
                    return true;
                }
            });
            webView.setLongClickable(true);

            // Below API level 19 a quick group of clicks also starts the selection.
            clickGroupDetector = new IntervalTracker(getResources().getInteger(R.integer.clicks_group_interval_msec),
                    getResources().getInteger(R.integer.clicks_group_size),
                    new IntervalTracker.IntervalListener() {
                        @Override
                        public void onInterval(long duration_in_mSec) {
                            CloudLogcat.log("ReadActivity", "a group of clicks was recognized, " + duration_in_mSec + "mSec long");
                            if (actionMode == null) {
                                actionMode = startActionMode(webView.createActionModeCallback());
                            }
                            // Same start sequence as the long click: open the action mode if none
                            // is open, then tell the WebView selection has begun.
                            webView.onSelectionStart(webView);
                        }
                    });

            // A touch anywhere on the document ends the selection.
            webView.setOnActionDownInSelectionModeListener(new ZoomWebView.ActionDownListener() {
                @Override
                public void onActionDown() {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                }
            });
        }
        // ------------------- The text selection API  (end) -----------------------

        bookmarkButton = (ImageButton) findViewById(R.id.bookmarkedImageButton);
        // For layout value 2 (the same value that selects the fixed-layout menu) "page" and
        // "pages" carry the spine index and spine count; otherwise they carry the page and page
        // count within the current chapter.
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), BookmarkDisplayPageActivity.class);
                intent.putExtra("dcidentifier", epubBook.getDcIdentifier());
                intent.putExtra("spine", epubBook.getCurrentSpine());
                boolean status_is_reflowable = (epubBook.getLayout() != 2);
                intent.putExtra("page",
                                            status_is_reflowable ? epubBook.getBookmark().getPage() : epubBook.getBookmark().getSpine());
                intent.putExtra("pages",
                        status_is_reflowable ? epubBook.getBookmark().getPagesInChapter() : epubBook.getSpineCount());
                startActivity(intent);
            }
        });

        final SeekBar seekBarEpubLocation = (SeekBar) findViewById(R.id.location_in_epub_seek_bar);
        seekBarEpubLocation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any progress change, whether or not it came from the user, restarts the hide
                // countdown, so the bar stays up while the thumb is dragged.
                handler.removeCallbacks(hideActionBarTask);
                handler.postDelayed(hideActionBarTask,getResources().getInteger(R.integer.action_bar_visible_mSec));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 250 of a maximum of 1000 gives 0.25, which bookPositionFromRatio turns
                // into three offsets for the current display settings before they are serialized
                // and handed to jumpToBookmark.
                float percent = (float) seekBar.getProgress() / seekBar.getMax();
                // The display settings key is passed because the position for a given ratio
                // depends on the settings the book is laid out with.
                int[] offsets = epubBook.bookPositionFromRatio(percent,
                              StaticUIFunctions.getDisplaySettingsKey(getApplicationContext(), preferences));
                String jsonified = epubBook.bookPositionToJson(offsets[0],offsets[1],offsets[2]);
                // null is passed where a search result passes its query, so nothing is highlighted
                // after the jump.
                webView.loadUrl("javascript:console.log(\"**jumptobookmark/locid**\");globalEpubReader.jumpToBookmark("
                        +jsonified+",null)");
            }
        });

        // --------- Extract the book id from the Intent which launched the ReadActivity --------

        final Bundle extras = getIntent().getExtras();
        // Without extras the activity finishes at once and epubBook stays null.
        if (extras == null) {
            finish();
        } else {
            // Bundle.getInt returns 0 when the "epub" key is absent.
            int bookId = extras.getInt("epub");

            // The dialog is created only if none exists yet; the flag is set either way.
            synchronized (lock) {
                waitDialogShowing = true;
                if (waitDialog == null) {
                    waitDialog = ProgressDialog.show(this,
                        getString(R.string.preparing_the_digital_book_for_display),
                        getString(R.string._please_wait_), true);
                }
            }

            // A database failure finishes the activity and then shows the error in a dialog.
            try {
                epubBook = EpubDatabase.getInstance(getApplicationContext())
                    .loadEpub(new EpubRecord(getBaseContext()), "WHERE _id=?",
                            new String[] { String.valueOf(bookId) });
            } catch (EpubSQLException e) {
                dismissWaitDialogAndFinish();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.epub_error_internal_db_error).setMessage(e.toString());
                builder.create().show();
                return;
            }

            try {
                if (epubBook != null) {
                    // A book not yet unzipped is extracted here and its record is written back, so
                    // the next open skips the extraction.
                    if (!epubBook.isUnzipped()) {
                        epubBook.unzipEpub(EpubSearchRemover.getInstance(getApplicationContext()));
                        try {
                            EpubDatabase.getInstance(getApplicationContext()).updateEpub(epubBook, true);
                        } catch (EpubSQLException e) {
                            e.printStackTrace();
                            dismissWaitDialogAndFinish();
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.epub_error_internal_db_error).setMessage(e.toString());
                            builder.create().show();
                            return;
                        }
                    }
                    // Skipped when loadEpub returns null, leaving the status line with its default
                    // direction.
                    pageStatus.setDirection(epubBook.getDirection());
                }
            }
            catch (BadEpubException e) {
                dismissWaitDialogAndFinish();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.epub_error_unzip_failure).setMessage(getString(e.getErrorMessage()) + "\n" + e.getDetails());
                builder.create().show();
            }
        }
    }

    /**
     * Returns 1 only for books whose layout value is not 2 while the action bar is up, and 0
     * otherwise; for example, a reflowable book with the bar shown gives 1, and a layout-2 book
     * gives 0 in every case.
     */
    private int getPageOffset() {
        return (epubBook.getLayout() != 2) && actionBarVisible ? 1 : 0;
    }

    /**
     * Create a WebView object for initializing it later with the Epub-loaded content.
     *
     * This function also loads the Readium content into the new WebView object, so that
     * it is ready for being activated.
     *
     * @param app The application which will own this WebView.
     */
    public static DelayedLoadWebView createWebView(EpubReaderApplication app) {
        CloudLogcat.log("ReadActivity","STATE CHECK: initializing ZoomWebView instance");
        Context appContext = app.getApplicationContext();

        DelayedLoadWebView webView = new DelayedLoadWebView(appContext);
        // The application gets the instance before it is configured and loaded.
        app.setWebView(webView);

        // ----- Start of code for WebView customization --------

        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // Resources are not taken from the WebView cache, so files are always read again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // ----- End of code for WebView customization --------

        // The page reads its book's files from file URLs; ReadWebViewClient serves no other
        // local file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(true);
        }

        // Remote WebView debugging is only enabled in debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        app.initWebView();

        // Capture the console messages of the Javascript layer into the log.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                CloudLogcat.log("ReadActivity", cm.message() + " -- From line "
                        + cm.lineNumber() + " of " + cm.sourceId());
                return true;
            }
        });

        try {
            // The localized variant of the reader's index.html is read from the "www" assets.
            LocalizedAssets.AssetStream assetStream = LocalizedAssets.openLocalizedAsset(
                appContext, appContext.getAssets(), "www", "/readium/index.html");
            // The whole asset is read in a single read into a buffer sized by available().
            final int size = assetStream.stream.available();
            final byte[] buffer = new byte[size];
            assetStream.stream.read(buffer);
            assetStream.stream.close();
            String html = new String(buffer);
            // The base URL makes relative references in the page resolve inside the readium asset
            // folder. The HTML is used as a format string, so a literal percent sign in it must be
            // written as %%. The argument keeps only the colour's RGB bits: 0xFF3366CC becomes
            // 0x3366CC, which is 3368652 in decimal.
            webView.loadDataWithBaseURL("file:///android_asset/www/readium/",
                  String.format(Locale.US, html, appContext.getResources().getColor(R.color.top_action_bar_color) & 0xFFFFFF),
                  "text/html",
                  "utf-8", null);
        } catch (IOException e) {
            e.printStackTrace();
            // On a read failure the method returns null instead of a WebView.
            webView = null;
        }

        return webView;
    }

    @Override
    protected void onStart() {
        CloudLogcat.log("ReadActivity","STATE CHECK: entered onStart");
        super.onStart();

        analyticsTracker.setScreenName("Activity~ReadActivity");
        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").setAction("Start")
                .setLabel("Activity~ReadActivity").build());
        FrameLayout view = (FrameLayout) findViewById(R.id.epubview);
        view.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        CloudLogcat.log("ReadActivity","STATE CHECK: entered onNewIntent");
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Intent intentSearch = new Intent(getApplicationContext(), SearchActivity.class);
            intentSearch.putExtra("epub", epubBook.getBookId());
            intentSearch.putExtra("query", query);
            startActivityForResult(intentSearch, 8528);
        }
    }

    @Override
    protected void onResume() {
        CloudLogcat.log("ReadActivity","STATE CHECK: entered onResume()");
        super.onResume();

        if (!CloudStaticFunctions.isSkipEpubReloadRecent(preferences)) {
            final CloudBookmarkRetrieveTask
                bmGetTask = new CloudBookmarkRetrieveTask();
            // Both outcomes set up the book and the bookmark button; only success also stores the
            // reading percentage.
            bmGetTask.execute(new CloudBookmarkRetrieveTask.BookmarkTarget(epubBook,preferences){
                @Override
                protected void onBookmarkFailed(){
                    setupBook(epubBook, null);
                    updateBookmarkButton();
                }

                @Override
                protected void onBookmarkSucceeded() {
                    setupBook(epubBook, null);
                    updateBookmarkButton();

                    EpubDatabase dbe =
                        EpubDatabase.getInstance(epubBook.getContext());

                    // The percentage is truncated when stored, so 42.7 is saved as 42.
                    float percent = epubBook.bookPositionInPercentNow(preferences);
                    String bookId = epubBook.getDcIdentifier();

                    CloudLogcat.log("ReadActivity", "Going to update in DB new percent: " + percent + " for bookId : " + bookId);

                    dbe.setEpubPercent((int) percent, bookId);
                }
            });
        }
    }

    /**
     * Looks up the bookmarks of the current spine item and asks whether one falls on the current
     * page; if the query throws, the button is hidden.
     */
    private void updateBookmarkButton() {
        boolean visible=false;
        Cursor
            bookmarks =
                BookmarksDatabase.getInstance(getBaseContext())
                        .queryLocidsForPage(epubBook.getDcIdentifier(), epubBook.getCurrentSpine());

        try {
            visible = BookmarksDatabase.hasBookmarkOnPage(bookmarks,
                    epubBook.getBookmark().getPage(), epubBook.getBookmark().getPagesInChapter());
        } catch (BookmarksDatabase.BookmarksSQLException e) {
            e.printStackTrace();
        }

        // INVISIBLE keeps the button's space in the layout while it is hidden.
        bookmarkButton.setVisibility(visible ? ImageButton.VISIBLE: ImageButton.INVISIBLE);
    }

    @Override
    protected void onStop() {
        CloudLogcat.log("ReadActivity","STATE CHECK: entered onStop");

        FrameLayout view = (FrameLayout) findViewById(R.id.epubview);
        view.removeView(webView);

        super.onStop();

        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").setAction("Stop")
                .setLabel("Activity~ReadActivity").build());
    }

    @Override
    protected void onPause() {
        CloudLogcat.log("ReadActivity","STATE CHECK: entered onPause");

        new CloudBookmarkUpdateTask().execute(new CloudBookmarkUpdateTask.BookmarkUpdateParams(epubBook,preferences));

        dismissWaitDialog();
        super.onPause();
        
    }

    @Override
    protected void onDestroy() {
        CloudLogcat.log("ReadActivity","STATE CHECK: entered onDestroy");
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        dismissWaitDialog();
        super.onDestroy();
    }

    /**
     * Clears the flag and drops the dialog reference even if dismiss() throws, so a later caller
     * can show a new dialog.
     */
    public void dismissWaitDialog() {
        synchronized (lock) {
            waitDialogShowing = false;
            if (waitDialog!=null) {
                try {
                    waitDialog.dismiss();
                }
                catch (Exception e) {
                    CloudLogcat.log("ReadActivity", "ReadActivity.dismissWaitAnimation: dismiss() threw an exception: " + e.getMessage());
                    e.printStackTrace();
                }
                waitDialog = null;
            }
        }
    }

    /**
     * Same clearing as dismissWaitDialog, without the exception handling, followed by finish().
     */
    private void dismissWaitDialogAndFinish() {
        synchronized (lock) {
            waitDialogShowing = false;
            if (waitDialog!=null) {
                waitDialog.dismiss();
                waitDialog = null;
            }
        }
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setupBook(final EpubRecord epub, final String query) {
        // The menu is rebuilt now that epubBook is known, so onCreateOptionsMenu can choose the
        // fixed-layout menu for layout value 2.
        invalidateOptionsMenu();

        ((EpubReaderApplication) getApplication()).attachReadActivity(this, epub, textSelectionSupport);

        // Hands this activity to the WebView together with 10.0f for layout value 2 and 1.0f for
        // every other layout.
        webView.setZoomListener(this, epub.getLayout() == 2 ? 10.0f : 1.0f);
        webView.setActionModeEnablers(new ZoomWebView.ActionModeEnabler() {
            @Override
            public boolean isFacebookShareEnabled() {
                // An empty Facebook app id in the resources turns Facebook sharing off for every
                // book.
                if (getString(R.string.facebook_app_id).isEmpty())
                    return false;

                String epub_purchase_url = epub.getPurchaseUrl();

                // Facebook sharing needs API level 15 and a purchase URL of the book.
                if (Build.VERSION.SDK_INT >= 15 && epub_purchase_url!=null && !epub_purchase_url.isEmpty()) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        loadReadiumContent(epub, webView, query);
    }

    /**
     * Applies the duration to every non-null animation in animationSets and then raises the
     * incoming noMoveAnimations entries in Z order; mSec comes from the DISP_PREF.animation
     * preference.
     */
    private void setAnimationDuration(int mSec) {
        for (ArrayList<Animation> asRef : animationSets)
        {
            for (Animation an : asRef) {
                if (an != null)
                    an.setDuration(mSec);
            }
            CloudLogcat.log("ReadActivity_AnimSpeed", String.valueOf(mSec));
        }

        // Steps through indices 0, 2, 4 and 6, which are the incoming entries in ANIMS order.
        for (int i=0; i < noMoveAnimations.size(); i += 2) {
            noMoveAnimations.get(i).setZAdjustment(Animation.ZORDER_TOP);
        }
    }

    /**
     * Returns true only when the snapshot was displayed and has been replaced by the WebView, with
     * animations cleared so the switch is immediate.
     */
    public boolean switchToWebView() {
        boolean isLatchedImage = false;
        if (pageAnimator.getDisplayedChild()==1) {
            isLatchedImage = true;
            pageAnimator.setInAnimation(null);
            pageAnimator.setOutAnimation(null);
            pageAnimator.setDisplayedChild(0);
        }
        return isLatchedImage;
    }


    /**
     * Fallback for a page turn or gesture: if the snapshot is still displayed after one second,
     * the WebView is shown without animation; if the switch already happened, the runnable does
     * nothing.
     */
    private void scheduleWebViewSwitch() {
        // A new Handler per call, bound to the calling thread's looper, which is the UI thread for
        // these callers.
        final Handler animationStuckTimeout = new Handler();
        int switchTimeoutMsec = 1000;
        animationStuckTimeout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (switchToWebView())
                {
                    CloudLogcat.log("ReadActivity", "0.15: animationStuckTimeout switched back to ZoomWebView");
                }
            }
        }, switchTimeoutMsec);
    }
    /**
     * Copies the WebView's current look into an ImageView and displays that child, so the old page
     * stays visible while the script turns the page underneath; showWebViewWithAnimation later
     * animates from this snapshot to the WebView.
     */
    private void latchWebViewImage() {
        if (!isEInk) {
            CloudLogcat.log("ReadActivity", "0.15: Latch image into ImageView");

            ImageView imageView = (ImageView) findViewById(R.id.image_static_view);
            // The bitmap matches the WebView's current size, and draw() renders the visible page
            // into it.
            Bitmap image = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas imageCanvas = new Canvas(image);
            webView.draw(imageCanvas);

            if (debugAnimation) {
                Paint p = new Paint();
                p.setColor(Color.RED);
                p.setTextSize(50);
                imageCanvas.drawText("ImageView - debugging animation", 50, 50, p);
            }

            imageView.setImageBitmap(image);
            CloudLogcat.log("ReadActivity", "0.15: Finished latching image into ImageView");

            // Animations are cleared so the snapshot replaces the live view instantly.
            pageAnimator.setInAnimation(null);
            pageAnimator.setOutAnimation(null);

            pageAnimator.setDisplayedChild(1);
            CloudLogcat.log("ReadActivity", "0.15: started to display the ImageView");
        }
    }

    @Override
    public void onNextPage() {

        latchWebViewImage();

        EpubReaderApplication epubReaderApp = (EpubReaderApplication) getApplication();
        // When the application reports it is not ready, no page turn is requested.
        if (epubReaderApp.isReady()) {
            pageFlipDirection = 2;
            pageFlipPending = true;
            webView.loadUrl("javascript:console.log(\"**pageRight**\");globalEpubReader.pageRight()");
            scheduleWebViewSwitch();
        }
    }

    @Override
    public void onPreviousPage() {

        latchWebViewImage();

        EpubReaderApplication epubReaderApp = (EpubReaderApplication) getApplication();
        if (epubReaderApp.isReady()) {
            // Direction 1 marks a previous-page flip for showWebViewWithAnimation.
            pageFlipDirection = 1;
            pageFlipPending = true;
            webView.loadUrl(
                  "javascript:console.log(\"**pageLeft**\");globalEpubReader.pageLeft()");
            scheduleWebViewSwitch();
        }
    }

    @Override
    public void onClick(float x) {

        CloudLogcat.log("ReadActivity","ReadActivity: Entered onClick(" + x + ")");
        if (actionMode!=null) {
            actionMode.finish();
        } else {
            handler.removeCallbacks(hideActionBarTask);

            // Clicks near the left or right edge flip the page, clicks in the middle toggle the action bar.
            final float viewWidth = webView.getWidth();
            CloudLogcat.log("ReadActivity", "ReadActivity: onClick(" + x + "), " + 100.0f * x / viewWidth + "% from view width(" + viewWidth + ")");

            // With flipMarginRatio 0.05 and a width of 1000, x below 50 goes back a page, x above
            // 950 goes forward, and 50 to 950 toggles the bar.
            if (x < flipMarginRatio * viewWidth) {
                onPreviousPage();
            } else if (x > viewWidth * (1.0f - flipMarginRatio)) {
                onNextPage();
            } else {
                // Showing the bar also schedules its automatic hide, while hiding it leaves no
                // task pending, because the callback was removed above.
                if (actionBar.isShowing()) {
                    actionBar.hide();
                    actionBarVisible = false;
                    pageStatus.render();
                } else {
                    actionBar.show();
                    actionBarVisible = true;
                    pageStatus.render();
                    handler.postDelayed(hideActionBarTask, getResources().getInteger(R.integer.action_bar_visible_mSec));
                }

                // Below API 19, middle clicks are recorded with their time so the click-group
                // detector can start selection mode.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    clickGroupDetector.record(System.currentTimeMillis());
                }
            }
        }
    }

    @Override
    public void onGestureEnd() {
        pageStatus.render();
        scheduleWebViewSwitch();
    }

    @Override
    public boolean onActionItemSelected(ActionMode mode, MenuItem item) {
        CloudLogcat.log("ReadActivity", "ActionModeCallback:onActionItemClicked id=" + item.getItemId());
        switch (item.getItemId()) {
            case R.id.menu_clipboard: {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip is labelled with the book title and holds the last selected text.
                ClipData clip = ClipData.newPlainText(epubBook.getTitle(), selectedText);
                clipboard.setPrimaryClip(clip);
                CloudLogcat.log("ReadActivity", "Copied selected passage to clipboard: " + selectedText);
                mode.finish();
                break;
            }
            case R.id.menu_bookmark: {
                Intent intent = new Intent(getBaseContext(), BookmarkEntryActivity.class);

                intent.putExtra("dcIdentifier", epubBook.getDcIdentifier());
                // The bookmark records the current position as JSON, the selection's range and
                // text, the spine item, and a default description built by the status line for
                // this layout.
                intent.putExtra("locid",
                        epubBook.getBookmark().toJson());
                intent.putExtra("rangy", selectedRange);
                intent.putExtra("spineItemId", epubBook.getCurrentSpine());
                intent.putExtra("defaultText",
                        pageStatus.describeBookmark(epubBook.getLayout()));
                intent.putExtra("selectedText", selectedText);
                CloudLogcat.log("ReadActivity","(bookmark debug) going to invoke BookmarkEntryActivity "
                        +"with bookmarkToJson(locid)="+epubBook.getBookmark().toJson()+" and spine="+epubBook.getCurrentSpine());

                startActivity(intent);
                mode.finish();
                break;
            }
            case R.id.menu_share: {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // The shared text is the selection followed by the book's title block.
                shareIntent.putExtra(Intent.EXTRA_TEXT, selectedText+epubBook.buildTitleBlock());
                CloudLogcat.log("ReadActivity", "Going to share selected passage: " + selectedText);
                startActivity(shareIntent);
                mode.finish();
                break;
            }
            case R.id.menu_facebook:
                ((EpubReaderApplication) getApplication()).getFacebookHelper().shareEpub(
                  ReadActivity.this, epubBook, selectedText,
                  new FacebookSharer.MessageCallback() {
                      @Override
                      public void onMessage(String message) {
                          // A message produced by the Facebook flow is sent to the cloud for this
                          // book.
                          CloudMsgSendTask.send(getBaseContext(),
                            preferences, epubBook.getDcIdentifier(),
                                  2, message);
                      }
                  });
                mode.finish();
                break;

            default:
                mode.finish();
                break;
        }
        return true;
    }

    @Override
    public void exitSelectionMode() {
        CloudLogcat.log("ReadActivity", "exitSelectionMode() has been invoked.");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            textSelectionSupport.endSelectionMode();
        }
        actionMode = null;
    }

    /**
     * Builds the style fragments and the toplevelargs object from the preferences and the book,
     * then runs execute_readium_code in the page. Afterwards it starts an annotation sync if this
     * book differs from the one last loaded.
     */
    private void loadReadiumContent(EpubRecord epub,
                                    ZoomWebView webView,
                                    String query) {

        // The font scale is truncated to a whole percentage before being inserted as a number.
        String fontScalePct = String.valueOf((int) PreferencesActivity.getFontScalePercent(preferences, getApplicationContext()));
        String selectedTheme = preferences.getString("DISP_PREF.background_theme", "default");
        int animationDuration = preferences.getInt("DISP_PREF.animation",
               getApplicationContext().getResources().getInteger(R.integer.animation_duration_pageflipping_msec));
        // Line spacing defaults to "133%"; the resource format receives it together with an empty
        // second argument.
        lineHeightQuery = String.format(Locale.US, getString(R.string.style_line_height_query_string_background),
              preferences.getString("DISP_PREF.line_spacing","133%"), "");
        String selectedFont = preferences.getString("DISP_PREF.font",null);

        // With no font preference the font style is empty; otherwise it links the fonts stylesheet
        // and applies the font to paragraphs.
        fontStyle = (selectedFont==null) ? "" :
            String.format(Locale.US,
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/www/css/_fonts.css\" /><style type=\"text/css\">p { font-family: %1$s }</style>",
                selectedFont);

        try {
            // Escaped for JavaScript because it is placed inside a double-quoted string, so the
            // page receives the bookmark as a JSON string rather than an object.
            String jsonifiedBookmarksEscaped = StringEscapeUtils.escapeEcmaScript(epub.getBookmark().toJson());
            CloudLogcat.log("ReadActivity", "ReadActivity: (BOOKMARK) lastPageRead="+jsonifiedBookmarksEscaped);

            // The marked passages are inserted without quotes, so they reach the page as a JSON
            // value, not a string.
            String jsonifiedMarkedpassages = getBookmarksJson(epub);

            setAnimationDuration(animationDuration);
            // Each string argument is escaped with escapeEcmaScript before being placed inside
            // double quotes in the script.
            webView.loadUrl(String.format(Locale.US,
                    "javascript:console.log(\"**execute_readium_code**\");toplevelargs = {"
                            + "epubDirectory : \"%1$s\","
                            + "backgroundTheme : \"%2$s\","
                            + "fontSizePercentage : %3$s,"
                            + "query : \"%4$s\","
                            + "directionality : \"%6$s\","
                            + "bookmarkJsonInfo : \"%7$s\","
                            + "markedPassages : %9$s"
                            + "};execute_readium_code(toplevelargs);",

                    StringEscapeUtils.escapeEcmaScript("file://" + epub.getUnzippedDir()),
                    StringEscapeUtils.escapeEcmaScript(selectedTheme),
                    fontScalePct,
                    StringEscapeUtils.escapeEcmaScript(query),
                    getResources().getConfiguration().orientation,
                    StringEscapeUtils.escapeEcmaScript(epub.getDirection()),
                    jsonifiedBookmarksEscaped,
                    // The (& 0xFFFFFF) filters out the alpha value of the RGB color:
                    getResources().getColor(R.color.top_action_bar_color) & 0xFFFFFF,
                    jsonifiedMarkedpassages
                ));

            } catch (BookmarksDatabase.BookmarksSQLException e)
            {
                e.printStackTrace();
            }

        // Sync the annotated bookmarks only when another book than the last one is opened.
        String prev_epub_id = preferences.getString("readactivity.last_DC_IDENTIFIER", null);
        // onCreate clears the stored identifier, so the first load after each creation syncs;
        // later reloads of the same book, such as after preference changes or on resume, skip the
        // sync.
        if (!epub.getDcIdentifier().equals(prev_epub_id)) {
            SharedPreferences.Editor prefeditor = preferences.edit();
            prefeditor.putString("readactivity.last_DC_IDENTIFIER", epub.getDcIdentifier());
            prefeditor.commit();

            CloudLogcat.log("ReadActivity", "Will sync annotated bookmarks after having updated "
                    + "PreferencesActivity.LAST_DC_IDENTIFIER to " + epub.getDcIdentifier());

            CloudAnnotGetTask.start(new CloudAnnotGetTask.CloudAnnotGetParams(getBaseContext(),preferences,epub.getDcIdentifier()));
        } else {
            CloudLogcat.log("ReadActivity", "Skipping annotated bookmarks sync due to unchanged epubmgr.getField_DC_IDENTIFIER() = " + epub.getDcIdentifier());
        }
    }

    /**
     * Returns a JSON representation of the marked passages (rangy ranges) of the given book.
     *
     * @param epubRecord The book whose marked passages are fetched.
     * @return A JSON representation of marked passages in the specified book.
     * @throws BookmarksDatabase.BookmarksSQLException
     */
    private String getBookmarksJson(EpubRecord epubRecord) throws BookmarksDatabase.BookmarksSQLException {

        return BookmarksDatabase.jsonifySelectedRanges(
            BookmarksDatabase.getInstance(getBaseContext())
                .queryLocidRangesForBook(epubRecord.getDcIdentifier()));

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * epubBook can still be null on the first call, which inflates the regular menu; setupBook
     * calls invalidateOptionsMenu later so the right menu is inflated once the book is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(epubBook!=null && epubBook.getLayout() == 2 ? R.menu.read_fixed_layout : R.menu.read, menu);

        // Kept so updateMediaOverlayButtons and the play and stop handlers can toggle these items
        // later.
        playMenuItem = menu.findItem(R.id.action_play);
        stopMenuItem = menu.findItem(R.id.action_stop);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (epubBook.getTocFilePath()==null || epubBook.getTocFilePath().isEmpty()) {
            menu.findItem(R.id.action_bookmark).setVisible(true);
        } else {
            switch (preferences.getInt("readactivity.TOCvsBookmarkMemory", 0)) {
            case 0:
                menu.findItem(R.id.action_toc).setVisible(true);
                menu.findItem(R.id.action_bookmark).setVisible(false);
                break;
            default:
                menu.findItem(R.id.action_toc).setVisible(false);
                menu.findItem(R.id.action_bookmark).setVisible(true);
                break;
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items

        boolean retval = true;
        handler.removeCallbacks(hideActionBarTask);
        actionBar.hide();
        actionBarVisible = false;
        pageStatus.render();

        switch (item.getItemId()) {
        case android.R.id.home:
            // CLEAR_TOP returns to an existing book list activity, closing the activities above
            // it.
            Intent intent = new Intent(getBaseContext(), EpubBookListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;
        case R.id.action_help:
            Intent intentHelp = new Intent(getBaseContext(), HelpActivity.class);
            intentHelp.putExtra("filetoshow",
                    new String[]{ "www", "/help/about.html" });
            startActivity(intentHelp);
            break;
        case R.id.action_toc:
            if (epubBook.getTocFilePath()==null || epubBook.getTocFilePath().isEmpty()) {
                Toast.makeText(this, getString(R.string.toast_nonexistent_toc), Toast.LENGTH_SHORT).show();
            } else {
                Intent intentToc = new Intent(getBaseContext(), TocActivity.class);
                intentToc.putExtra("epub", epubBook.getBookId());
                // The TOC and the bookmark list share request code 8518; onActivityResult tells
                // them apart by the extra returned, "CFI" or "bookmark".
                startActivityForResult(intentToc, 8518);
            }
            break;
        case R.id.action_settings:
            Intent intentPreferences = new Intent(getBaseContext(), PreferencesActivity.class);
            startActivity(intentPreferences);
            break;
        case R.id.action_search:
            CloudLogcat.log("ReadActivity", "Search was requested");
            onSearchRequested();
            break;
        case R.id.action_bookmark:
            Intent intentBookmarks = new Intent(getBaseContext(), BookmarkDisplayActivity.class);
            intentBookmarks.putExtra("epub", epubBook.getBookId());
            startActivityForResult(intentBookmarks, 8518);
            break;
        case R.id.action_play:
            // The play and stop items swap visibility so only the action that applies is offered.
            webView.loadUrl("javascript:globalEpubReader.enableMediaOverlay()");
            playMenuItem.setVisible(false);
            stopMenuItem.setVisible(true);
            break;
        case R.id.action_stop:
            webView.loadUrl("javascript:globalEpubReader.disableMediaOverlay()");
            playMenuItem.setVisible(true);
            stopMenuItem.setVisible(false);
            break;
        default:
            retval = super.onOptionsItemSelected(item);
            break;
        }
        return retval;
    }


    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && requestCode == 8518) {

            if (intent.hasExtra("CFI")) {
                String jsonified = intent.getExtras().getString("CFI");

                CloudLogcat.log("ReadActivity","1.5: calling jumpIntoChapter(cfi="+jsonified+") from TOC");
                // TOC results carry a chapter URL string, so they go through jumpIntoChapter
                // rather than jumpToBookmark.
                jumpIntoChapter(jsonified,webView);
            } else if (intent.hasExtra("bookmark")) {
                String jsonified = intent.getExtras().getString("bookmark");
                CloudLogcat.log("ReadActivity","as a result of bookmark selection, wishing to jump to locid="+jsonified);
                // The bookmark JSON is inserted unquoted as the script's first argument.
                webView.loadUrl("javascript:console.log(\"**jumptobookmark/locid**\");globalEpubReader.jumpToBookmark(" + jsonified + ",null)");
            }
            else {
                CloudLogcat.log("ReadActivity", "TocActivity failed to return CFI");
            }

            // The menu is refreshed after a TOC or bookmark result.
            invalidateOptionsMenu();

        } else if (resultCode == Activity.RESULT_OK && requestCode == 8528) {
            if (intent.hasExtra("CFI")) {
                String jsonified = intent.getExtras().getString("CFI");
                String query = intent.getExtras().getString("query");
                CloudLogcat.log("ReadActivity","as a result of search, wishing to jump to CFI="+jsonified);
                CloudLogcat.log("ReadActivity","1.5: calling loadUrl(jsonified="+jsonified+") from search");
                if (query != null) {
                    // With a query the script receives it escaped, as a quoted string, for
                    // highlighting; without one it receives null.
                    webView.loadUrl("javascript:console.log(\"**jumptobookmark/cfi+query**\");globalEpubReader.jumpToBookmark("+jsonified+",\""+StringEscapeUtils.escapeEcmaScript(query)+"\")");
                } else {
                    webView.loadUrl("javascript:console.log(\"**jumptobookmark/cfi**\");globalEpubReader.jumpToBookmark("+jsonified+",null)");
                }
            } else {
                CloudLogcat.log("ReadActivity", "SearchActivity failed to return CFI");
            }
        } else {
            CloudLogcat.log("ReadActivity", "onActivityResult trying Facebook's callback for requestCode=" +
                  requestCode + " and resultCode=" + resultCode);
            boolean fbRes = ((EpubReaderApplication) getApplication()).getFacebookHelper()
              .getCallbackManager().onActivityResult(requestCode, resultCode, intent);

            CloudLogcat.log("ReadActivity", "Facebook's callback result = " + fbRes);
        }
    }

    /*
        Jumps into a chapter through globalEpubReader.jumpIntoChapterByTocURL(URL[, TocRootURL]).
     */
    private void jumpIntoChapter(String jsonCFI, WebView webView) {
        final String toctag = "?r=";
        int indx = jsonCFI.lastIndexOf(toctag);

        if (indx==-1)
        {
            CloudLogcat.log("ReadActivity","1.5: Trying to jump from TOC/search into chapter by absolute URL: >" + jsonCFI + "<");
            webView.loadUrl("javascript:globalEpubReader.jumpIntoChapterByTocURL(\"" + StringEscapeUtils.escapeEcmaScript(jsonCFI) + "\")");
        } else {
            String chapterURL = jsonCFI.substring(indx+toctag.length());
            String rootURL = epubBook.getTocBaseUrl();
            if (rootURL.startsWith("file:///android_asset/TOC/"))
                rootURL = rootURL.substring("file:///android_asset/TOC/".length());

            CloudLogcat.log("ReadActivity","1.5: Trying to jump from TOC/search into chapter by URL: >" + jsonCFI + "< cut off to >" + chapterURL +
                "<, baseURL >" + rootURL + "<");
            webView.loadUrl("javascript:globalEpubReader.jumpIntoChapterByTocURL(\""+StringEscapeUtils.escapeEcmaScript(chapterURL)+"\",\"" +
                                     StringEscapeUtils.escapeEcmaScript(rootURL) +"\")");
        }
    }


    @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            if (key.startsWith("DISP_PREF.")) {
                // Show a wait dialog while the content is reloaded with the new display preferences:

                synchronized (lock) {
                    // A dialog already shown, for example during the initial load, is reused
                    // instead of stacking a second one.
                    if (waitDialog==null) {
                        waitDialogShowing = true;
                        waitDialog = ProgressDialog.show(this,
                            getString(R.string.updating_display_according_to_new_preferences),
                            getString(R.string._please_wait_), true);
                    }
                }

                loadReadiumContent(epubBook, webView, null);
            }
        }

    public String getEpubDirectoryUrl() {
            // Builds a file URL for the "epubdir" folder in the app's cache directory.
            return "file://"+getCacheDir()+"/epubdir";
    }

    @Override
    public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback) {
        CloudLogcat.log("ReadActivity","entered onWindowStartingActionMode()");

        return super.onWindowStartingActionMode(callback);
    }

    /**
     * mediaOverlaysState 1 offers play, 2 offers stop, and any other value hides both. Below API
     * 19 the state is forced to 0, so both stay hidden. Nothing happens before the menu items
     * exist.
     */
    public void updateMediaOverlayButtons(int mediaOverlaysState) {
        CloudLogcat.log("ReadActivity","reportCurrentPageStatus: update Media Overlay buttons");
        if (playMenuItem!=null && stopMenuItem!=null) {
            switch (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 0 : mediaOverlaysState) {
            case 1:
                playMenuItem.setVisible(true);
                stopMenuItem.setVisible(false);
                break;
            case 2:
                playMenuItem.setVisible(false);
                stopMenuItem.setVisible(true);
                break;
            default:
                playMenuItem.setVisible(false);
                stopMenuItem.setVisible(false);
                break;
            }
        }
    }

    /**
     * Does nothing on e-ink. Without a pending flip it switches to the WebView instantly. With a
     * pending flip it chooses animations by physical direction: a pageLeft (direction 1) brings
     * the new page in from the left and a pageRight from the right, in both LTR and RTL books, and
     * an RTL page-left uses the NEXTPAGE_RTL entries.
     */
    public void showWebViewWithAnimation() {
        if (!isEInk) {
            if (!pageFlipPending) {
                pageAnimator.setInAnimation(null);
                pageAnimator.setOutAnimation(null);
            } else {
                pageFlipPending = false;
                if ("rtl".equals(epubBook.getDirection())) {
                    if (pageFlipDirection == 1) {
                        pageAnimator.setInAnimation(currentAnimations.get(ANIMS.IN_NEXTPAGE_RTL.getIndex()));
                        pageAnimator.setOutAnimation(currentAnimations.get(ANIMS.OUT_NEXTPAGE_RTL.getIndex()));
                    } else {
                        pageAnimator.setInAnimation(currentAnimations.get(ANIMS.IN_PREVPAGE_RTL.getIndex()));
                        pageAnimator.setOutAnimation(currentAnimations.get(ANIMS.OUT_PREVPAGE_RTL.getIndex()));
                    }
                } else {
                    if (pageFlipDirection == 1) {
                        pageAnimator.setInAnimation(currentAnimations.get(ANIMS.IN_PREVPAGE_LTR.getIndex()));
                        pageAnimator.setOutAnimation(currentAnimations.get(ANIMS.OUT_PREVPAGE_LTR.getIndex()));
                    } else {
                        pageAnimator.setInAnimation(currentAnimations.get(ANIMS.IN_NEXTPAGE_LTR.getIndex()));
                        pageAnimator.setOutAnimation(currentAnimations.get(ANIMS.OUT_NEXTPAGE_LTR.getIndex()));
                    }
                }
            }

            // Switch back to the ZoomWebView child; the animations set above run on this switch.

            if (pageAnimator.getDisplayedChild() == 0) {
                CloudLogcat.log("ReadActivity", "0.15: ============= already at ZoomWebView =================");
            }
            // The switch from the snapshot child to the WebView child is what plays the chosen in
            // and out animations.
            pageAnimator.setDisplayedChild(0);
        }
    }

};
