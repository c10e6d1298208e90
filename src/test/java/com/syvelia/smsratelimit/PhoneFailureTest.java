/*
 * Breaks one of the phone's commands at a time and checks the app's reply: a failed read or a
 * missing tool brings an alert in place of the limit, while a failed save keeps the settings
 * dialog open. Every test starts from a limit of 100 per hour.
 */
package com.syvelia.smsratelimit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneFailureTest {

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        Phone.put("sms_outgoing_check_max_count", "100");
        Phone.put("sms_outgoing_check_interval_ms", "3600000");
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aFailedReadShowsAnAlertWhoseOkClosesTheApp() throws Exception {
        // With su exiting 1 every root call fails, so the read fails and the latest dialog is the
        // alert, not the settings dialog.
        Phone.command("su", 1);
        MainActivity activity = Ui.start();

        AlertDialog alert = Ui.latest();
        assertEquals("Could not read the SMS limit. Root access is required.", message(alert));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(activity::isFinishing);
        assertFalse(Ui.settings().isShowing());
    }

    @Test
    public void aMissingChmodAsksForBusyBox() throws Exception {
        Phone.command("chmod", 127);
        MainActivity activity = Ui.start();

        AlertDialog alert = Ui.latest();
        assertEquals("BusyBox required", shadowOf(alert).getTitle());
        assertTrue(message(alert).contains("The command chmod was not found"));
        // OK on the missing-tool alert finishes the activity and starts a VIEW intent for a store
        // page.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(activity::isFinishing);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=stericson.busybox", intent.getDataString());
    }

    @Test
    public void missingCpAndCatAskForBusyBoxNamingCp() throws Exception {
        // With both copying commands missing, the alert names cp, and its negative button closes
        // the app without starting anything.
        Phone.command("cp", 127);
        Phone.command("cat", 127);
        MainActivity activity = Ui.start();

        AlertDialog alert = Ui.latest();
        assertTrue(message(alert).contains("The command cp was not found"));
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Ui.waitFor(activity::isFinishing);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aMissingCpFallsBackToCat() throws Exception {
        Phone.command("cp", 127);
        // cp alone missing is not an error: the limit is still read and shown as 100.
        Ui.start();

        assertEquals("100", Ui.text(Ui.settings().findViewById(R.id.max_count)));
    }

    @Test
    public void aFailedSaveShowsAnAlertAndKeepsTheDialog() throws Exception {
        Ui.start();
        // Broken only after the read has succeeded, so just the save fails.
        Phone.command("cp", 1);

        Ui.settings().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog alert = Ui.latest();
        assertEquals("Could not save the SMS limit.", message(alert));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> !alert.isShowing());
        // Closing the save alert leaves the settings dialog up for another try.
        assertTrue(Ui.settings().isShowing());
    }
}
