/*
 * Shows a note-entry dialog for a new bookmark, prefilled from the caller's extras, and provides
 * hashUuid to build an identifier string. onCreate sizes the container, copies the book
 * identifier, location id, range record and spine item from the intent into package-visible
 * fields, and fills the EditText with the default text plus any selected text. Saving or
 * dismissing is handled by BookmarkEntryDismissListener, which receives this activity and the
 * shared preferences. onStart and onStop send tracker hits.
 */
package com.sysalin.epub.epubreader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class BookmarkEntryActivity extends Activity {

    String dcIdentifier;
    String rangeRecord;
    String locationId;
    int spineItemId;
    com.google.android.gms.analytics.Tracker tracker;

    /**
     * SHA-1 digest of the UTF-8 bytes of first, second, third, the current time in milliseconds
     * and the device's ANDROID_ID, fed in that order. Because of the timestamp, two calls with the
     * same arguments give different results once the clock has moved. A null first, second or
     * third throws NullPointerException at getBytes.
     */
    static String hashUuid(Context context, String first, String second, String third) {
        String timestamp = String.valueOf((new Date()).getTime());
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String hashedUUIDString = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(first.getBytes(Charset.forName("UTF-8")));
            messageDigest.update(second.getBytes(Charset.forName("UTF-8")));
            messageDigest.update(third.getBytes(Charset.forName("UTF-8")));
            messageDigest.update(timestamp.getBytes(Charset.forName("UTF-8")));
            messageDigest.update(android_id.getBytes(Charset.forName("UTF-8")));

            byte[] hashedBytes = messageDigest.digest();
            // The 20-byte digest becomes 28 Base64 characters. DEFAULT mode also appends a line
            // break and may emit '+', '/' and '='.
            hashedUUIDString = Base64.encodeToString(hashedBytes, Base64.DEFAULT);
            Log.d("BookmarkEntryActivity", "hashed UUID: " + hashedUUIDString + " ---> " + hashedUUIDString);
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            Log.d("BookmarkEntryActivity", "The UUID is not hashed due to missing algorithm.");
            StringBuilder buf = new StringBuilder();
            buf.append(first);
            buf.append(second);
            buf.append(third);
            buf.append(timestamp);
            buf.append(android_id);
            hashedUUIDString = buf.toString();
        }
        return hashedUUIDString;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_entry);

        EpubReaderApplication application = (EpubReaderApplication)getApplication();
        this.tracker = application.getTracker();
        SharedPreferences preferences = application.getPreferences();

        // set dimensions...
        View containerView = findViewById(R.id.activity_bookmark_entry_container);
        int dialogWidth = ScreenUtils.fractionOfScreenWidth(this, (float)getBaseContext().getResources().getInteger(R.integer.ebook_details_dialog_width_percentage) / 100);
        Log.d("BookmarkEntryActivity", "SCREENDIMS minimum width: " + dialogWidth);
        containerView.setMinimumWidth(dialogWidth);

        // check for extras in Intent
        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to bookmark, so the dialog closes at once and the fields
        // stay unset.
        if (extras == null) {
            finish();
        } else {
            this.dcIdentifier = extras.getString("dcIdentifier");
            this.locationId = extras.getString("locid");
            this.rangeRecord = extras.getString("rangy");
            // getInt yields 0 if "spineItemId" is absent.
            this.spineItemId = extras.getInt("spineItemId");

            String defaultText = extras.getString("defaultText");
            String documentTextForSelection = extras.getString("selectedText");

            View dismissButton = findViewById(R.id.dismiss_button);
            // The listener receives the preferences read above, so the activity keeps no
            // preferences field of its own.
            dismissButton.setOnClickListener(new BookmarkEntryDismissListener(this, preferences));

            EditText editText = (EditText)findViewById(R.id.editText);
            // Example: defaultText "Note" with selectedText "some words" gives "Note\n\nsome
            // words"; with no selection the box holds just "Note".
            editText.setText(defaultText + (documentTextForSelection != null ? ("\n\n" + documentTextForSelection) : ""));
            // The cursor goes at the end of the default text, before the blank line and the quoted
            // selection. This needs defaultText to be present, because a null value makes length()
            // throw.
            editText.setSelection(defaultText.length());

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bookmark_entry, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        tracker.setScreenName("Activity~BookmarkEntryActivity");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").setAction("Start").setLabel("Activity~BookmarkEntryActivity").build());
    }

    @Override
    protected void onStop() {
        super.onStop();
        tracker.send(new com.google.android.gms.analytics.HitBuilders.AppViewBuilder().build());
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Activity").setAction("Stop").setLabel("Activity~BookmarkEntryActivity").build());
    }

}
