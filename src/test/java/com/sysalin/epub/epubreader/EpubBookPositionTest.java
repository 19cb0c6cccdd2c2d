package com.sysalin.epub.epubreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The seek bar's arithmetic: a place in the book as a percent, and a percent as a place. */
@RunWith(RobolectricTestRunner.class)
public class EpubBookPositionTest {
    @Test
    public void aPercentLeadsBackToThePageItWasTakenFrom() {
        Context app = RuntimeEnvironment.getApplication();
        EpubRecord book = new EpubRecord(app);
        ArrayList<EpubBook.SpineItem> spine = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            spine.add(new EpubBook.SpineItem().setSpineId(i).setLength(1000).setPages(10).setConfig("screen").setIdref("ch" + i));
        }
        book.setSpineItems(spine);
        float percent = book.bookPositionInPercent(new EpubBook.PagePosition().setPosition(1, 5, 10, null),
                PreferenceManager.getDefaultSharedPreferences(app));
        assertEquals(75f, percent, 0.01f);
        assertArrayEquals(new int[]{1, 5, 10}, book.bookPositionFromRatio(percent / 100, "screen"));
        // A chapter not yet paged on this screen: its first page.
        assertArrayEquals(new int[]{1, 0, 1}, book.bookPositionFromRatio(0.75f, "other screen"));
        // The place the seek bar hands the page is one a bookmark is restored from.
        assertTrue(book.restoreBookmark(book.bookPositionToJson(1, 5, 10)));
        assertEquals(75f, book.bookPositionInPercentNow(PreferenceManager.getDefaultSharedPreferences(app)), 0.01f);
    }
}
