/*
 * Test helpers that start the app, find its dialogs and drive its spinners, each running the main
 * looper until the work posted from the worker thread has come through.
 */
package com.syvelia.smsratelimit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app and runs the main looper until what it does on its worker thread has come through.
 */
public final class Ui {

    private Ui() {
    }

    /** Launches MainActivity; returns once the settings dialog shows the limit, or an alert came instead. */
    public static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Done when an alert has become the latest dialog, or when the interval spinner has laid
        // out its selection.
        waitFor(() -> latest() != settings() || text(settings().findViewById(R.id.interval_ms)) != null);
        return activity;
    }

    /** The settings dialog, the first that the app shows. */
    public static AlertDialog settings() {
        // Dismissed dialogs stay in the shown list, so this still finds the settings dialog after
        // it closes.
        return (AlertDialog) ShadowDialog.getShownDialogs().get(0);
    }

    public static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** What the spinner shows while it is closed, or null before its first layout. */
    public static String text(Spinner spinner) {
        return spinner == null || spinner.getSelectedView() == null ? null
                : ((TextView) spinner.getSelectedView()).getText().toString();
    }

    /** Picks an entry, as a person does, and lets the spinner lay it out. */
    public static void pick(Spinner spinner, int position) throws Exception {
        spinner.setSelection(position);
        // setSelection only requests a layout; once that layout has run, the shown text is up to
        // date.
        waitFor(() -> !spinner.isLayoutRequested());
    }

    /**
     * Idles the main looper before each check, so a condition already true costs one pass;
     * otherwise it retries every 20 ms for up to 20 s, then fails with timed out.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
