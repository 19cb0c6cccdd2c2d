/*
 * Builds an identifier by hashing three caller strings, the current time in milliseconds and the
 * device's ANDROID_ID, in that order, with SHA-1 and Base64-encoding the digest. If SHA-1 is
 * unavailable, it returns the same five values joined unhashed. The timestamp makes repeated calls
 * with equal arguments normally differ.
 */
package com.sysalin.library.bookmark;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class UuidHasher {

    static String hashUuid(Context context, String first, String second, String third) {
        String timestamp = String.valueOf((new Date()).getTime());
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String hashedUUIDString = null;
        try {
            // The digest depends on the order of these updates, so reordering them changes every
            // result. All text goes in as UTF-8.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(first.getBytes(Charset.forName("UTF-8")));
            messageDigest.update(second.getBytes(Charset.forName("UTF-8")));
            messageDigest.update(third.getBytes(Charset.forName("UTF-8")));
            messageDigest.update(timestamp.getBytes(Charset.forName("UTF-8")));
            messageDigest.update(android_id.getBytes(Charset.forName("UTF-8")));

            byte[] hashedBytes = messageDigest.digest();
            // Base64.DEFAULT ends its output with a newline, so the 20-byte digest becomes 28
            // characters plus that newline.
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
}
