package com.sysalin.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysalin.epub.epubreader.EpubDatabase;
import com.sysalin.epub.epubreader.EpubRecord;
import com.sysalin.epub.epubreader.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app the way Android would: it turns the main looper (the clock moves with it, so posted
 * delays such as the splash run out), waits for the app's background tasks, and starts each
 * activity that the app asks for.
 */
public final class AppDriver {
    private AppDriver() { }

    /** Turns the main looper until the condition holds; fails after 30 s of real time. */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app starts an activity, and returns the intent it started it with. */
    public static Intent nextStarted() {
        until("an activity to be started",
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates, starts and resumes the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next activity that the app starts, checks its class and launches it. */
    public static <T extends Activity> T launchNext(Class<T> expected) {
        Intent intent = nextStarted();
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + " but the app started " + intent);
        }
        return launch(intent);
    }

    /**
     * What the screen shows, one line each, depth first: the texts of the shown views, and for a
     * gallery cover the book it stands for ("cover: " and the title stored under the row's _id).
     */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        View id = view.getId() == R.id.cover_image ? ((View) view.getParent()).findViewById(R.id._id) : null;
        if (id instanceof TextView) {
            out.append("cover: ").append(title(((TextView) id).getText().toString())).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The title of the stored book with this id. */
    public static String title(String bookId) {
        try {
            return EpubDatabase.getInstance(RuntimeEnvironment.getApplication())
                    .loadEpub(new EpubRecord(RuntimeEnvironment.getApplication()), "WHERE _id = ?", new String[]{bookId})
                    .getTitle();
        } catch (Exception e) {
            return "book " + bookId + " (" + e + ")";
        }
    }
}
