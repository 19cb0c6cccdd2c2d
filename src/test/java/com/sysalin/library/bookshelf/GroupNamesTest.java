/*
 * Exercises the group dialog for one imported book under Robolectric. The test imports an EPUB and
 * long-presses its cover to reach the details screen. It then builds the dialog from the intent
 * the details screen started, and adds, refuses, deletes and picks groups. The dialog's result is
 * handed back to the details screen by hand. Finally it reopens the dialog and the shelf to check
 * that the book now counts under, and is shown in, the chosen group. The `add` and `groups`
 * helpers work directly on the dialog's views, and `groups` waits for layout before reading.
 */
package com.sysalin.library.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sysalin.epub.epubreader.R;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.Shelf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The groups dialog, opened from a book's details, and the shelf grouping the book after it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class GroupNamesTest {
    /**
     * Gives the test a fresh directory to write the EPUB into.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    @Test
    public void addsRefusesDeletesAndChoosesAGroup() throws Exception {
        Epubs epub = new Epubs();
        Shelf.open(Uri.fromFile(epub.write(folder.getRoot(), "book.epub")));
        Shelf.cover(Shelf.start(), "A Small Book").performLongClick();
        EpubBookDetailActivity details = Shelf.launchNext(EpubBookDetailActivity.class).get();
        details.findViewById(R.id.buttonChangeGroup).performClick();
        Intent request = AppDriver.nextStarted();
        GroupNamesDialogActivity dialog = Robolectric.buildActivity(GroupNamesDialogActivity.class, request).setup().get();
        // One row pair is expected: the fixed group and its book count, which is 1 here because
        // the only book belongs to no group yet. No Delete entry appears.
        assertEquals("No group\n1\n", groups(dialog));

        add(dialog, "Favourites");
        // The same name padded with spaces must be refused as a duplicate, and the refusal is
        // shown as the already-exists toast.
        add(dialog, " Favourites ");
        assertEquals(dialog.getString(R.string.group_name_already_exists), ShadowToast.getTextOfLatestToast());
        add(dialog, "Spare");
        // A freshly added group has no book, so its row shows a Delete control rather than a
        // count.
        assertEquals("No group\n1\nFavourites\nDelete\nSpare\nDelete\n", groups(dialog));
        // Finds the delete image inside the row whose text is "Spare" and taps it. Only that group
        // disappears from the list.
        Shelf.find(dialog.getWindow().getDecorView(), R.id.imageView1, "Spare").performClick();
        assertEquals("No group\n1\nFavourites\nDelete\n", groups(dialog));

        ListView list = dialog.findViewById(R.id.listView);
        // Position 0 is the fixed group, so position 1 picks Favourites, which ends the dialog
        // with RESULT_OK.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals("Favourites", shadowOf(dialog).getResultIntent().getStringExtra("groupname"));
        // Robolectric does not pass results between activities on its own. The dialog's code and
        // intent are therefore delivered to the details screen with the original request.
        shadowOf(details).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals("Favourites", ((TextView) details.findViewById(R.id.textViewGroupName)).getText().toString());

        // a group that holds a book, and the fixed group, offer no delete
        details.findViewById(R.id.buttonChangeGroup).performClick();
        // The count has moved from the fixed group to Favourites: 1 becomes 0 there, and
        // Favourites now shows 1.
        assertEquals("No group\n0\nFavourites\n1\n",
                groups(Robolectric.buildActivity(GroupNamesDialogActivity.class, AppDriver.nextStarted()).setup().get()));

        String shelf = AppDriver.texts(Shelf.cover(Shelf.start(), "A Small Book").getRootView());
        // The shelf lists the login status line, then the group heading, then the book's cover
        // under it.
        assertTrue(shelf, shelf.contains("Not logged in\nFavourites\ncover: A Small Book\n"));
    }

    /** Types the name and taps the Add button beside it. */
    private static void add(Activity dialog, String name) {
        // Relies on the Add button being the second child of the field's parent. A change to that
        // layout order would tap the wrong view.
        EditText field = dialog.findViewById(R.id.editTextNewGroupName);
        field.setText(name);
        ((ViewGroup) field.getParent()).getChildAt(1).performClick();
    }

    /**
     * Returns the list's texts, one per line, as the assertions above compare them.
     */
    private static String groups(Activity dialog) {
        // Adding or deleting a group makes the list request a new layout. Reading before that
        // settles would return the old rows.
        AppDriver.until("the list to settle", () -> !dialog.findViewById(R.id.listView).isLayoutRequested());
        return AppDriver.texts(dialog.findViewById(R.id.listView));
    }
}
