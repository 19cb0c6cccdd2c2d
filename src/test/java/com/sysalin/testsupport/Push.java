package com.sysalin.testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sysalin.epub.epubreader.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The push service's and the system's parts: messages, token refreshes, and running the services the app starts. */
public final class Push {
    private Push() { }

    /** Runs every service the app has asked to start, as the system would, until each stops itself. */
    @SuppressWarnings("unchecked")
    public static int runServices() {
        int ran = 0;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ran++) {
            try {
                Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                AppDriver.until(type.getSimpleName() + " to finish", () -> shadowOf(service).isStoppedBySelf());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return ran;
    }

    /**
     * The push service delivers a message with these data; the system hands the broadcast to the
     * receivers the app's manifest declares for it (Robolectric registers none), then runs the
     * services they start. Returns the notification that shows the message.
     */
    public static Notification deliver(String message, String type, String param) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("from", "gcm-sender-id-placeholder").putExtra("message", message).putExtra("type", type).putExtra("param", param);
        for (ResolveInfo receiver : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(push, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(RuntimeEnvironment.getApplication(), new Intent(push));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        runServices();
        return notification(message);
    }

    /** The shown notification with this text. */
    private static Notification notification(String text) {
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (text.equals(String.valueOf(shadowOf(n).getContentText()))) {
                return n;
            }
        }
        throw new AssertionError("no notification says " + text);
    }

    /** The push service delivers the message, the user taps its notification, and MainActivity starts. */
    public static MainActivity tap(String message, String type, String param) {
        return tap(deliver(message, type, param));
    }

    public static MainActivity tap(Notification notification) {
        try {
            notification.contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        Intent intent = AppDriver.nextStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The device is on Wi-Fi. */
    public static void wifi() {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
