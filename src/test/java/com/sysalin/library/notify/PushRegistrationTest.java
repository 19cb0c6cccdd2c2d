/*
 * Checks when the app gets a push token and when that token reaches the cloud account's gcmRegId.
 * The token lives in the app preferences, and Push.runServices reports how many services ran,
 * which shows whether a registration took place. Sends happen in the background, so the tests poll
 * the account until it matches the stored token.
 */
package com.sysalin.library.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sysalin.epub.epubreader.R;
import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.library.cloud1.CloudAccessActivity;
import com.sysalin.library.cloud1.CloudSubmitActivity;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Cloud;
import com.sysalin.testsupport.Push;
import com.sysalin.testsupport.Shelf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Objects;

import cloudserver.CloudServer;

/** The app gets a push token and tells the cloud server, which pushes to it. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String token() {
        // null until a registration has stored a token.
        return Cloud.prefs().getString("notify.gcm.TOKEN", null);
    }

    @Test
    public void aStartWhileLoggedInRegistersAndATokenRefreshRegistersAgain() throws Exception {
        CloudServer.Account ann = Cloud.loggedIn(Cloud.start(folder.getRoot()), "ann@localhost");
        Shelf.start();
        // Starting the shelf while logged in runs exactly one service, the registration.
        assertEquals(1, Push.runServices());                               // GcmRegistrationIntentService
        assertNotNull(token());
        AppDriver.until("the token to reach the server", () -> Objects.equals(ann.gcmRegId, token()));

        ann.gcmRegId = null;                                               // the server forgot it
        // An intent with the InstanceID action aimed at the listener service plays a token
        // refresh.
        RuntimeEnvironment.getApplication().startService(new Intent("com.google.android.gms.iid.InstanceID")
                .setClass(RuntimeEnvironment.getApplication(), GcmInstanceIDListenerService.class));
        // The count covers the listener plus the registration it starts.
        assertEquals(2, Push.runServices());                               // the listener, then the registration
        AppDriver.until("the token to reach the server again", () -> Objects.equals(ann.gcmRegId, token()));
    }

    @Test
    public void loginAppInfoAndLogoutSendTheToken() throws Exception {
        CloudServer server = Cloud.start(folder.getRoot());
        CloudServer.Account ann = server.addAccount("ann@localhost", "Ann Reader", "secret");
        EpubBookListActivity shelf = Shelf.start();
        // Logged out, so no service runs.
        assertEquals(0, Push.runServices());                               // not logged in: no registration

        logIn(shelf);                                                      // no token yet: asks for one
        // The first login sends no token because none is stored yet; the registration that follows
        // fetches one.
        assertNull(ann.gcmRegId);
        assertEquals(1, Push.runServices());
        // token() is no longer null here, so calling equals on it is safe.
        AppDriver.until("the app info to bring the token", () -> token().equals(ann.gcmRegId));

        access(shelf).findViewById(R.id.buttonLogout).performClick();
        // Logging out is expected to clear the token on the server.
        AppDriver.until("the logout to drop the token", () -> ann.gcmRegId == null);

        logIn(shelf);                                                      // the stored token goes with the login
        // Checked without polling: by the time the form has closed, the login has already
        // delivered the stored token.
        assertEquals(token(), ann.gcmRegId);
    }

    private static CloudAccessActivity access(EpubBookListActivity shelf) {
        // The menu item starts the access screen, and launchNext creates the activity from that
        // started intent.
        shadowOf(shelf).clickMenuItem(R.id.action_cloud_access);
        return AppDriver.launchNext(CloudAccessActivity.class);
    }

    private static void logIn(EpubBookListActivity shelf) {
        access(shelf).findViewById(R.id.buttonLogin).performClick();
        CloudSubmitActivity login = AppDriver.launchNext(CloudSubmitActivity.class);
        Cloud.type(login, R.id.editTextEmail, "ann@localhost");
        Cloud.type(login, R.id.editTextPassword, "secret");
        login.findViewById(R.id.buttonSubmit).performClick();
        // The login counts as finished only once the "Done." dialog appears.
        Cloud.dialog("Done.");
        AppDriver.until("the form to close", login::isFinishing);     // the logout's "Done." may still show
    }
}
