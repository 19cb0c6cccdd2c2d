/*
 * Receives GCM push messages, logs their "message", "type" and "param" values, and turns each into
 * a system notification. The notification shows the message under the reader title and opens the
 * activity class registered through NotifyLibrary.initialize. It hands type and param to that
 * activity as extras under the "com.sysalin.epub.DO" action. If initialize has not run,
 * getActivityClass yields null and the intent has no target class.
 */
package com.sysalin.library.notify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Date;

public class GcmGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Bundle.getString returns null for absent keys, so any of these three values may be null
        // and is passed on as such.
        String message = data.getString("message");
        String type = data.getString("type");
        String param = data.getString("param");
        Log.d("GcmGcmListenerService", "From: " + from + ", Message: >" + message +  "< type:" + type + ", param: >" + param + "<");

        // Just show a notification
        showNotification(message, type, param);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     * @param type    GCM message type.
     * @param param   GCM message parameter.
     */
    private void showNotification(String message, String type, String param) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(ResourceIds.DrawableIds.notification_icon)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentTitle(getString(ResourceIds.StringIds.epub_reader_title))
                .setContentText(message);

        Intent open_activity = new Intent(getApplicationContext(), NotifyLibrary.getActivityClass());
        open_activity.setAction("com.sysalin.epub.DO").putExtra("type", type).putExtra("param", param);

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that matches by action and class.
        // PendingIntent matching ignores extras, so without it the new type and param would not
        // take effect. FLAG_ONE_SHOT lets the intent fire once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open_activity, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_ONE_SHOT );

        notificationBuilder.setContentIntent(contentIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is the current time in milliseconds truncated to int. Two messages a millisecond
        // apart get ids differing by 1, so they appear as separate notifications instead of
        // replacing each other.
        notificationManager.notify((int) new java.util.Date().getTime(), notificationBuilder.build()
                );
    }
}
