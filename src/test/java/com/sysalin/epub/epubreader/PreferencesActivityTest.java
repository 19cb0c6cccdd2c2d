/*
 * Opens the small test book, changes size, spacing, colours, animation speed and font on the
 * settings screen, and checks each step. The checks cover the live preview's injected style, the
 * reload script and rewritten chapter file the reader gets back, the font assets, and the page
 * animation's duration. The Reading helper carries the state: it visits the settings activity
 * started from the reader's menu, returns its result to the reader, and captures the JavaScript
 * the reader runs after each action.
 */
package com.sysalin.epub.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ViewAnimator;

import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.Reading;
import com.sysalin.testsupport.Shelf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The display settings change the page shown in the reader. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    @Test
    public void settingsChosenInBothTabsReloadTheBookWithThem() throws Exception {
        Reading r = Reading.open(Uri.fromFile(new Epubs().write(folder.getRoot(), "small.epub")));
        r.shows(0, false);
        shadowOf(r.activity).clickMenuItem(R.id.action_settings);
        ActivityController<PreferencesActivity> settings = r.visit(PreferencesActivity.class);
        PreferencesActivity screen = settings.get();
        WebView preview = screen.findViewById(R.id.WebViewDemo2);
        // Robolectric's WebView never finishes a load by itself, so the page-finished callback is
        // called by hand. The preview then applies the current style through a javascript: URL.
        shadowOf(preview).getWebViewClient().onPageFinished(preview, "file:///android_asset/");
        assertTrue(shadowOf(preview).getLastLoadedUrl().contains(" line-height: 133%;")); // as the book is shown
        ((SeekBar) screen.findViewById(R.id.size_seekbar)).setProgress(126); // 1.2^2 = 144 %
        // The spacing and colour buttons; their effects show up below as line-height 200% and
        // white text on black.
        screen.findViewById(R.id.imageButtonOneandhalf).performClick();
        screen.findViewById(R.id.imageButtonWhiteOnBlack).performClick();
        ((SeekBar) screen.findViewById(R.id.animation_speed_seekbar)).setProgress(500);
        screen.getTabHost().setCurrentTabByTag("fonts"); // Robolectric's TabActivity keeps its own TabHost
        ListView fonts = screen.findViewById(R.id.fonts_listview);
        // The fonts tab lists two fonts; the click below picks the second one, DejaVu Sans Mono.
        assertEquals(2, fonts.getCount());
        fonts.performItemClick(fonts.getAdapter().getView(1, null, fonts), 1, 1);
        // Every choice made so far lands in one style attribute set on the preview's html element,
        // with the size as 144%.
        assertEquals("javascript:document.getElementsByTagName(\"html\")[0].setAttribute(\"style\",\"font-size: 144%;"
                        + " color: #FFFFFF; background-color: #000000; font-family: DejaVu Sans Mono; line-height: 200%;\")",
                shadowOf(preview).getLastLoadedUrl());

        // Dismisses the settings and returns to the reader; jsAfter yields the script the reader
        // runs afterwards.
        String reload = r.jsAfter(() -> {
            screen.findViewById(R.id.preferences_dismiss_button2).performClick();
            r.returnFrom(settings);
        });
        // The reload passes the night theme and the size as the plain number 144.
        assertTrue(reload, reload.contains("backgroundTheme : \"night-theme\",fontSizePercentage : 144,"));
        // The chapter file on disk now carries the line spacing, a link to the fonts stylesheet
        // and the chosen font family.
        String chapter = r.fetch("file://" + r.dir() + "/OEBPS/ch1.xhtml");
        assertTrue(chapter, chapter.contains("<style type=\"text/css\">body, p { line-height: 200%; }</style>"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/www/css/_fonts.css\" />"
                + "<style type=\"text/css\">p { font-family: DejaVu Sans Mono }</style></head>"));
        assertTrue(r.fetch("file:///android_asset/www/css/_fonts.css").contains("src: url('../fonts/DejaVuSansMono.ttf');"));
        // The font asset begins with the bytes a TrueType font file starts with.
        assertTrue(r.fetch("file:///android_asset/www/fonts/DejaVuSansMono.ttf").startsWith("\0\1\0\0"));

        // After a touch and a pagination report through the JavaScript bridge, the reader's view
        // animator uses an in-animation lasting the 500 set on the speed seekbar.
        r.jsAfter(() -> r.touch(250, 50, 200));
        r.bridge().paginationHasChanged();
        Reading.settle();
        assertEquals(500, ((ViewAnimator) r.activity.findViewById(R.id.animate)).getInAnimation().getDuration());
    }
}
