/*
 * Covers Facebook sharing of bought books from three places: the details screen, the reader's
 * selection menu, and the shelf's logout item. A book counts as bought once it has a purchase URL
 * and secureEpub has run on it, which bought() arranges. No one can sign in here, so each share
 * attempt ends in a "Facebook login failed" alert; the tests set AccessToken directly to act as a
 * signed-in user. The details test also runs a local cloud server and waits for the share report
 * to arrive there.
 */
package com.sysalin.epub.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;

import com.facebook.AccessToken;
import com.sysalin.library.bookshelf.EpubBookDetailActivity;
import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Cloud;
import com.sysalin.testsupport.Epubs;
import com.sysalin.testsupport.Reading;
import com.sysalin.testsupport.Shelf;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudserver.CloudServer;

/**
 * Sharing a bought book on Facebook from its details and from the reader, and logging out
 * of Facebook on the shelf. The SDK stand-in has nobody signed in, and can't sign anybody in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookSharerTest {
    /**
     * The message each share attempt without a token is expected to show.
     */
    private static final String NO_SIGN_IN = "Facebook sign-in is not available in this build.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void signOut() {
        // Clearing the token after each test keeps one test's signed-in state from leaking into
        // the next.
        AccessToken.setCurrentAccessToken(null);       // the SDK's state outlives the app's process here
    }

    /** Opens the book as a file manager would and gives it a purchase URL, as the cloud does for a bought one. */
    private int bought(String title) throws Exception {
        Epubs epub = new Epubs();
        epub.title = title;
        // The identifier set here reappears in the report the cloud receives, as "urn:Bought".
        epub.identifier = "urn:" + title;
        int id = Shelf.open(Uri.fromFile(epub.write(folder.getRoot(), title + ".epub")));
        EpubRecord book = Shelf.book(id);
        book.setPurchaseUrl("https://shop.localhost/" + title);
        // The result of secureEpub is not checked here; CryptConvertTaskTest covers it.
        CryptConvertTask.secureEpub(RuntimeEnvironment.getApplication(), book, EpubDatabase.getInstance(RuntimeEnvironment.getApplication()));
        return id;
    }

    /**
     * A long click on a cover opens the book's details; the Facebook button is looked up on that
     * screen.
     */
    private static View facebookButton(String title) {
        Shelf.cover(Shelf.start(), title).performLongClick();
        return AppDriver.launchNext(EpubBookDetailActivity.class).findViewById(R.id.imageButtonFacebook);
    }

    /**
     * Cloud.dialog finds the dialog showing the message, and its title must match as well.
     */
    private static void alert(String title, String message) {
        AlertDialog dialog = Cloud.dialog(message);
        assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
    }

    @Test
    public void theDetailsButtonOfABoughtBookAsksToSignInAndASignedInShareIsReported() throws Exception {
        CloudServer server = Cloud.start(folder.newFolder());
        // A signed-in cloud user is needed so the share can be reported with that user's name.
        Cloud.loggedIn(server, "ann@localhost");
        Epubs free = new Epubs();
        free.title = "Free";
        Shelf.open(Uri.fromFile(free.write(folder.getRoot(), "free.epub")));
        bought("Bought");
        // A book with no purchase URL gets no Facebook button on its details screen.
        assertFalse(facebookButton("Free").isShown());

        View share = facebookButton("Bought");
        share.performClick();
        // With no token, a click tries to sign in and shows the failure alert.
        alert("Facebook login failed", NO_SIGN_IN);

        AccessToken.setCurrentAccessToken(new AccessToken());                  // the user signed in elsewhere
        // With a token already set, the click goes on to the share dialog, which closes without
        // sharing.
        share.performClick();                                                    // the share dialog is closed
        alert("Facebook login failed", "Sharing was cancelled.");
        // Even a cancelled share is reported to the cloud with the user and the book's identifier.
        AppDriver.until("the report to the cloud", () -> server.messages.contains(
                "ann@localhost urn:Bought 2: The book may have been shared on Facebook."));
    }

    @Test
    public void theReaderSharesFromTheSelectionOfABoughtBook() throws Exception {
        int id = bought("Bought");
        Reading r = Reading.fromShelf(Shelf.start(), id);
        r.shows(0, false);
        // Selecting text inside the element range-1 yields the action menu; its Facebook item must
        // be shown for a bought book.
        Menu actions = r.select("first chapter", "range-1").getMenu();
        assertTrue(actions.findItem(R.id.menu_facebook).isVisible());
        actions.performIdentifierAction(R.id.menu_facebook, 0);
        // From the reader the share also starts with a sign-in, which fails the same way.
        alert("Facebook login failed", NO_SIGN_IN);
    }

    @Test
    public void theShelfMenuOffersTheLogoutOnlyWhileSignedIn() throws Exception {
        EpubBookListActivity shelf = Shelf.start();
        assertFalse(logoutItemShown(shelf));
        AccessToken.setCurrentAccessToken(new AccessToken());
        assertTrue(logoutItemShown(shelf));
        // Choosing logout clears the current token, so the item hides again on the next prepare.
        shadowOf(shelf).clickMenuItem(R.id.action_facebook_logout);
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(logoutItemShown(shelf));
    }

    /** The user opens the shelf's menu: the window has the activity fill and prepare it. */
    private static boolean logoutItemShown(EpubBookListActivity shelf) {
        // The PopupMenu serves only as a fresh Menu to fill; the activity's own code decides the
        // items.
        Menu menu = new PopupMenu(shelf, shelf.getWindow().getDecorView()).getMenu();
        // Filling the menu comes before preparing it, as the window does; the logout item's
        // visibility is checked only after the prepare step.
        shelf.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        shelf.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(R.id.action_facebook_logout).isVisible();
    }
}
