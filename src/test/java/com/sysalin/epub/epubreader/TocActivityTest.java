package com.sysalin.epub.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.Reading;
import com.sysalin.testsupport.Shelf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;


/** The contents of a book, from its EPUB 3 nav or its NCX, take the reader to a chapter. */
@RunWith(RobolectricTestRunner.class)
public class TocActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    @Test
    public void aTapInTheContentsOfANavOrNcxBookTakesTheReaderToTheChapter() throws Exception {
        // The loop variable names the contents file; it also appears in the base URL and as the
        // jump call's second argument.
        for (String toc : new String[]{"nav.xhtml", "toc.ncx"}) {
            Epubs epub = new Epubs();
            epub.epub3 = toc.equals("nav.xhtml");
            // Gives each book its own identifier, the contents file name.
            epub.identifier = toc;
            Reading r = Reading.open(Uri.fromFile(epub.write(folder.getRoot(), toc + ".epub")));
            r.shows(0, false);
            shadowOf(r.activity).clickMenuItem(R.id.action_toc);
            ActivityController<TocActivity> contents = r.visit(TocActivity.class);
            WebView page = contents.get().findViewById(R.id.helpwebview);
            ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page).getLastLoadDataWithBaseURL();
            assertEquals("file:///android_asset/TOC/" + toc, shown.baseUrl);
            // Chapter links are rewritten to TOC?r= plus the chapter's href.
            assertTrue(shown.data, shown.data.contains("href=\"TOC?r=ch2.xhtml\">Chapter 2</a>"));
            assertTrue(shown.data, shown.data.contains("href=\"file:///android_asset/www/css/toc-ltr.css\""));

            // The user taps "Chapter 2": the engine asks to load the link, resolved against the base URL.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/TOC/TOC?r=ch2.xhtml"));
            // The tapped link, relative to the TOC folder, is handed back as the CFI extra.
            assertEquals("TOC?r=ch2.xhtml", shadowOf(contents.get()).getResultIntent().getStringExtra("CFI"));
            // Back in the reader, the href after r= and the contents file name are passed to
            // jumpIntoChapterByTocURL.
            assertEquals("javascript:globalEpubReader.jumpIntoChapterByTocURL(\"ch2.xhtml\",\"" + toc + "\")",
                    r.jsAfter(() -> r.returnFrom(contents)));
            // Leaves the reader before the next book is opened.
            r.back();
        }
    }

    @Test
    public void aBookWithoutContentsSaysSo() throws Exception {
        Epubs epub = new Epubs();
        epub.epub3 = false;
        // An EPUB 2 book whose spine names no NCX.
        Reading r = Reading.open(Uri.fromFile(Reading.edit(epub.write(folder.getRoot(), "ncx.epub"), "plain.epub", " toc=\"ncx\"", "")));
        shadowOf(r.activity).clickMenuItem(R.id.action_toc);
        // Instead of a contents screen the user gets a toast, and no activity is started.
        assertEquals(r.activity.getString(R.string.toast_nonexistent_toc), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
