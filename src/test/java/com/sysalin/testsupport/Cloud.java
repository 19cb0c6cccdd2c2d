package com.sysalin.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.TextView;

import com.sysalin.epub.epubreader.EpubReaderApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import cloudserver.CloudServer;

/** The cloud replacement on a free localhost port, and the app's side of an account. */
public final class Cloud {
    private Cloud() { }

    /** Starts the server on the folder's EPUBs and points the app's cloud_access_url at it. */
    public static CloudServer start(File folder) throws IOException {
        CloudServer server = new CloudServer(folder).start(0);
        prefs().edit().putString("cloud_access_url", server.url()).commit();
        return server;
    }

    public static SharedPreferences prefs() {
        return ((EpubReaderApplication) RuntimeEnvironment.getApplication()).getDefaultPreferences();
    }

    /** A device where this account was logged in before. */
    public static CloudServer.Account loggedIn(CloudServer server, String email) {
        CloudServer.Account account = server.addAccount(email, "Ann Reader", "secret");
        prefs().edit().putString("cloud_email", email).putString("cloud_access_token", account.token)
                .putString("cloud_username", account.fullName).commit();
        return account;
    }

    /** Types the text into the activity's field. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Waits until the background tasks the app has queued so far have run (they run one at a time). */
    public static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        AppDriver.until("the queued background tasks", () -> done.getCount() == 0);
    }

    /** Waits for the app's dialog with this message and returns it. */
    public static AlertDialog dialog(String message) {
        AppDriver.until("a dialog saying " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
