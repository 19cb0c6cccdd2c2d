/*
 * Checks the bookshelf gallery, where books sit under group headers with their covers and reading
 * progress, and its status line with login state, a low-storage warning and the switch between
 * gallery and list. Books are added with Shelf.open and are grouped and given progress directly
 * through EpubDatabase. The screen is then read as text through shown, which cuts off the action
 * bar.
 */
package com.sysalin.library.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.R;
import com.sysalin.library.read.ReadActivity;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Cloud;
import com.sysalin.testsupport.Shelf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The grouped gallery, the default shelf, and its status line. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class GalleryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns all texts under the view's root up to the first EPUB Reader. If that text is
     * missing, indexOf gives -1 and substring throws.
     */
    private static String shown(View view) {
        String texts = AppDriver.texts(view.getRootView());
        return texts.substring(0, texts.indexOf("EPUB Reader")); // without the action bar
    }

    @Test
    public void showsGroupsCoversAndProgressAndAHeaderClosesItsGroup() throws Exception {
        int apple = Shelf.open(folder.getRoot(), "Apple");
        Shelf.open(folder.getRoot(), "Cherry");
        Shelf.open(folder.getRoot(), "Banana");
        // what the reader stores as the position, and the groups dialog as Apple's group
        EpubDatabase db = EpubDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Apple is stored at 42 percent. A Favourites group is added, the books go into the
        // default group, and Apple is moved to group 2, shown below as Favourites.
        db.setEpubPercent(42, "Apple");
        db.addGroup("Favourites", null);
        db.assignNewEpubsToDefaultGroup();
        db.reassignEpubGroup("Apple", 2);

        EpubBookListActivity shelf = Shelf.start();
        // After this menu choice the covers are listed by title: Banana comes before Cherry
        // although Cherry was added first.
        shadowOf(shelf).clickMenuItem(R.id.action_book_name);
        View cover = Shelf.cover(shelf, "Apple");
        // Settles the whole window so every cover and header is laid out before its text is read.
        Shelf.settle(cover.getRootView());
        assertEquals("Not logged in\nUngrouped books\ncover: Banana\ncover: Cherry\nFavourites\ncover: Apple\n", shown(cover));
        // the percent that each round progress view shows
        assertEquals(42, (int) ReflectionHelpers.getField(Shelf.find(cover.getRootView(), R.id.book_progress_bar, "Apple"), "progress"));
        // Banana, never read, shows 0.
        assertEquals(0, (int) ReflectionHelpers.getField(Shelf.find(cover.getRootView(), R.id.book_progress_bar, "Banana"), "progress"));
        // With no cover image, the default cover drawable is shown.
        assertEquals(R.drawable.default_cover, shadowOf(((ImageView) cover).getDrawable()).getCreatedFromResId());

        View favourites = Shelf.find(cover.getRootView(), R.id.btn_close_or_open_group, "Favourites");
        // The header's button closes Favourites: Apple's cover goes while the header stays.
        favourites.performClick();
        AppDriver.until("the group to close", () -> !shown(favourites).contains("cover: Apple"));
        assertEquals("Not logged in\nUngrouped books\ncover: Banana\ncover: Cherry\nFavourites\n", shown(favourites));
        // Opens the group again; a tap on Apple's cover then starts the reader with Apple's id.
        favourites.performClick();
        Shelf.cover(shelf, "Apple").performClick();
        Intent read = AppDriver.nextStarted();
        assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(apple, read.getIntExtra("epub", -1));
    }

    @Test
    public void theStatusLineShowsLoginAndLowStorageAndSwitchesToTheList() throws Exception {
        Shelf.open(folder.getRoot(), "Apple");
        // A stored email and access token make the status line say Connected as that email.
        Cloud.prefs().edit().putString("cloud_email", "ann@example.com").putString("cloud_access_token", "t").commit();
        // At Robolectric's 4096-byte block size, 1000 available blocks are 4,096,000 bytes, about
        // 3.9 MiB; the toast below shows 3Mb.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 1000, 1000); // 4 MB free for the app
        EpubBookListActivity gallery = Shelf.start();
        assertTrue(shown(Shelf.cover(gallery, "Apple")).startsWith("Connected as ann@example.com\n"));
        // Tapping the memory warning explains it in a toast that includes the free space.
        gallery.findViewById(R.id.memory_warning).performClick();
        assertEquals(gallery.getString(R.string.low_memory_warning) + " (3Mb)", ShadowToast.getTextOfLatestToast());

        // The toggle finishes the gallery and starts the shelf activity again in list mode.
        // Toggling there starts the gallery once more, which is found by its Apple cover.
        gallery.findViewById(R.id.imageViewToggleShelfDisplayMode).performClick();
        assertTrue(gallery.isFinishing());
        EpubBookListActivity list = Shelf.launchNext(EpubBookListActivity.class).get();
        // The list shows Apple with an info icon.
        AppDriver.until("the list", () -> Shelf.find(list.getWindow().getDecorView(), R.id.book_info_icon, "Apple") != null);
        list.findViewById(R.id.imageViewToggleShelfDisplayMode).performClick();
        Shelf.cover(Shelf.launchNext(EpubBookListActivity.class).get(), "Apple");
    }
}
