/*
 * Tests the cloud account flows against a local CloudServer that the tests start and inspect:
 * registering, logging in and out, password reset, and the app-info upload at start. Each flow
 * opens the cloud screen from the shelf menu, then taps a button that opens a submit form. It
 * fills the fields and submits, then expects a message dialog and the form to close. Outcomes are
 * checked both in the stored preferences (access token, user name) and in the server's account
 * records. The static helpers are shared with CloudBooksTest.
 */
package com.sysalin.library.cloud1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.sysalin.epub.epubreader.R;
import com.sysalin.library.bookshelf.EpubBookListActivity;
import com.sysalin.testsupport.AppDriver;
import com.sysalin.testsupport.Cloud;
import com.sysalin.testsupport.Shelf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    /**
     * Supplies the folder the local server is started with.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void registerLogInAndLogOutFromTheShelfMenu() throws Exception {
        CloudServer server = Cloud.start(folder.getRoot());
        EpubBookListActivity shelf = Shelf.start();
        // A fresh shelf with no stored token shows the logged-out line.
        assertTrue(AppDriver.texts(shelf.getWindow().getDecorView()).contains("Not logged in"));

        CloudSubmitActivity register = submitForm(shelf, R.id.buttonRegister);
        Cloud.type(register, R.id.editTextEmail, "ann@localhost");
        Cloud.type(register, R.id.editTextFullname, "Ann Reader");
        Cloud.type(register, R.id.editTextPassword, "secret");
        Cloud.type(register, R.id.editTextPasswordRetyped, "secret");
        submit(register, "Done.");
        // A successful registration stores the token the server issued for the new account.
        assertEquals(server.accounts.get("ann@localhost").token, Cloud.prefs().getString("cloud_access_token", null));

        CloudAccessActivity access = access(shelf);
        assertTrue(AppDriver.texts(access.getWindow().getDecorView()).contains("You're connected as Ann Reader (ann@localhost)"));
        access.findViewById(R.id.buttonLogout).performClick();
        Cloud.dialog("Done.");
        assertNull(Cloud.prefs().getString("cloud_access_token", null));
        // Logging out clears the stored token and closes the cloud screen.
        AppDriver.until("the cloud screen to close", access::isFinishing);

        // The e-mail field is not typed here, yet the error names the e-mail. The form must
        // therefore still carry the registered address.
        CloudSubmitActivity again = submitForm(shelf, R.id.buttonRegister);
        Cloud.type(again, R.id.editTextFullname, "Ann Reader");
        Cloud.type(again, R.id.editTextPassword, "other");
        Cloud.type(again, R.id.editTextPasswordRetyped, "other");
        submit(again, "This e-mail address is already registered.");

        CloudSubmitActivity login = submitForm(shelf, R.id.buttonLogin);
        // The login form starts with the last used e-mail already filled in.
        assertEquals("ann@localhost", AppDriver.texts(login.findViewById(R.id.editTextEmail)).trim());
        Cloud.type(login, R.id.editTextPassword, "wrong");
        submit(login, "Wrong e-mail address or password.");
        // A failed login leaves no token stored.
        assertNull(Cloud.prefs().getString("cloud_access_token", null));

        // A failed connection is reported with the server's unknown-error message rather than a
        // dedicated one.
        Cloud.prefs().edit().putString("cloud_access_url", "http://localhost:1/cloud/").commit(); // no server there
        login = submitForm(shelf, R.id.buttonLogin);
        Cloud.type(login, R.id.editTextPassword, "secret");
        submit(login, "The server reported an unknown error.");

        // Pointing the app back at the running server lets the next login succeed.
        Cloud.prefs().edit().putString("cloud_access_url", server.url()).commit();
        login = submitForm(shelf, R.id.buttonLogin);
        Cloud.type(login, R.id.editTextPassword, "secret");
        submit(login, "Done.");
        assertEquals(server.accounts.get("ann@localhost").token, Cloud.prefs().getString("cloud_access_token", null));
        assertEquals("Ann Reader", Cloud.prefs().getString("cloud_username", null));
        // A newly started shelf shows the connected line for the logged-in e-mail.
        assertTrue(AppDriver.texts(Shelf.start().getWindow().getDecorView()).contains("Connected as ann@localhost"));
    }

    @Test
    public void passwordResetInTwoSteps() throws Exception {
        CloudServer server = Cloud.start(folder.getRoot());
        // The account is created on the server directly, so its mailed code can be read back
        // through ann.code.
        CloudServer.Account ann = server.addAccount("ann@localhost", "Ann Reader", "forgotten");
        CloudSubmitActivity reset = submitForm(Shelf.start(), R.id.buttonPasswordReset);
        Cloud.type(reset, R.id.editTextEmail, "ann@localhost");
        reset.findViewById(R.id.buttonSubmit).performClick();
        // Finishing step 2 without submitting leaves the reset pending.
        AppDriver.launchNext(CloudSubmitActivity.class).finish();     // step 2 waits for the mailed code

        Shelf.start();                                                  // the next start asks for it again
        CloudSubmitActivity step2 = AppDriver.launchNext(CloudSubmitActivity.class);
        // A prefixed code must be rejected as invalid.
        Cloud.type(step2, R.id.editTextConfirmationCode, "x" + ann.code);
        Cloud.type(step2, R.id.editTextPassword, "new");
        Cloud.type(step2, R.id.editTextPasswordRetyped, "new");
        submit(step2, "The confirmation code is not valid.");

        reset = submitForm(Shelf.start(), R.id.buttonPasswordReset);
        reset.findViewById(R.id.buttonSubmit).performClick();         // the e-mail is remembered
        step2 = AppDriver.launchNext(CloudSubmitActivity.class);
        Cloud.type(step2, R.id.editTextConfirmationCode, ann.code);
        Cloud.type(step2, R.id.editTextPassword, "new");
        Cloud.type(step2, R.id.editTextPasswordRetyped, "new");
        submit(step2, "Done.");
        assertEquals("new", ann.password);
        // A completed reset stores the account's token, so the user is logged in afterwards.
        assertEquals(ann.token, Cloud.prefs().getString("cloud_access_token", null));
    }

    @Test
    public void appInfoGoesUpAtStartWhileLoggedInAndError201LogsOut() throws Exception {
        CloudServer server = Cloud.start(folder.getRoot());
        // Sets up an account on the server and stores its login in the app.
        CloudServer.Account ann = Cloud.loggedIn(server, "ann@localhost");
        // registered for push on an earlier start (GcmRegistrationIntentService stores these)
        Cloud.prefs().edit().putString("notify.gcm.TOKEN", "gcm-1").putString("notify.appversion", "2.64-149").commit();
        Shelf.start();
        AppDriver.until("the app info to reach the server", () -> ann.appInfo != null);
        // The app info and the push registration id kept in preferences reach the server together
        // when the shelf starts.
        assertEquals("epubreader 2.64-149 Android 15 gcm-1", ann.appInfo + " " + ann.gcmRegId);

        ann.token = "0123456789abcdef0123456789abcdef";                 // a password reset elsewhere
        Shelf.start();
        // Once the server's token differs from the stored one, the next start clears the stored
        // token.
        AppDriver.until("the app to log out", () -> Cloud.prefs().getString("cloud_access_token", null) == null);
    }

    /** Opens the cloud screen from the menu. */
    static CloudAccessActivity access(Activity from) {
        shadowOf(from).clickMenuItem(R.id.action_cloud_access);
        return AppDriver.launchNext(CloudAccessActivity.class);
    }

    /** Opens the cloud screen from the menu, taps the button and returns the form it opens. */
    static CloudSubmitActivity submitForm(Activity from, int button) {
        // The cloud screen opened here is left open underneath the form.
        access(from).findViewById(button).performClick();
        return AppDriver.launchNext(CloudSubmitActivity.class);
    }

    /**
     * Submits the form, expects a dialog with exactly this message, and waits for the form to
     * finish. Both successful and failed submissions end with the form closing.
     */
    static void submit(Activity form, String message) {
        form.findViewById(R.id.buttonSubmit).performClick();
        Cloud.dialog(message);
        AppDriver.until("the form to close", form::isFinishing);
    }
}
