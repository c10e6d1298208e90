/*
 * Drives MainActivity against a phone freshly reset before each test and checks both what the
 * settings dialog shows and the global settings rows it leaves behind. Opening shows a wait
 * message until the limit is read; saving writes the picked count and interval, closing at once
 * when they match the limit read since boot and asking to restart otherwise. Entries are picked by
 * spinner position, and rows are compared as sorted name=value lines.
 */
package com.syvelia.smsratelimit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Global setting names for the limit; settings put writes them and Phone.rows() prints them.
     */
    private static final String COUNT = "sms_outgoing_check_max_count";
    private static final String INTERVAL = "sms_outgoing_check_interval_ms";

    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    /**
     * A limit of 100 messages per 3600000 ms, which the interval spinner shows as hour.
     */
    private void hundredPerHour() throws Exception {
        Phone.put(COUNT, "100");
        Phone.put(INTERVAL, "3600000");
    }

    private static Spinner count() {
        return Ui.settings().findViewById(R.id.max_count);
    }

    private static Spinner interval() {
        return Ui.settings().findViewById(R.id.interval_ms);
    }

    private static View view(int id) {
        return Ui.settings().findViewById(id);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void opensWithTheLimitReadFromThePhone() throws Exception {
        hundredPerHour();

        // setup() runs the activity up to resumed, so the settings dialog is already showing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("SMS Rate Limit", shadowOf(dialog).getTitle());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        // The limit is read on a worker thread, and comes through only when the looper runs again.
        ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
        assertEquals("Please wait…", ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(content.getChildAt(1) instanceof ProgressBar);

        Ui.waitFor(() -> Ui.text(dialog.findViewById(R.id.interval_ms)) != null);
        assertEquals("100", Ui.text(count()));
        assertEquals("hour", Ui.text(interval()));
        assertEquals(View.VISIBLE, view(R.id.per).getVisibility());
        assertEquals(View.VISIBLE, interval().getVisibility());
        assertEquals(View.GONE, view(R.id.restart_required).getVisibility());

        // Cancel dismisses the dialog, and its dismiss listener finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Ui.waitFor(() -> controller.get().isFinishing());
    }

    @Test
    public void savesThePickedLimit() throws Exception {
        hundredPerHour();
        Ui.start();

        // Count position 3 and interval position 2 are saved as 30 per 86400000 ms; the interval
        // row prints first because rows sort by name.
        Ui.pick(count(), 3);
        Ui.pick(interval(), 2);
        ok(Ui.settings());

        assertEquals(INTERVAL + "=86400000\n" + COUNT + "=30", Phone.rows());
    }

    @Test
    public void closesWithoutRestartWhenTheLimitIsAsAtBoot() throws Exception {
        hundredPerHour();
        MainActivity activity = Ui.start();

        ok(Ui.settings());

        assertEquals(INTERVAL + "=3600000\n" + COUNT + "=100", Phone.rows());
        Ui.waitFor(activity::isFinishing);
        // Only the settings dialog was ever shown, so no restart prompt came up for an unchanged
        // limit.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void notSetRemovesTheCountAndLeavesTheInterval() throws Exception {
        hundredPerHour();
        Ui.start();

        // The day picked here is dropped: with the count at not set the interval spinner hides,
        // the count row is removed and the interval row keeps 3600000.
        Ui.pick(interval(), 2);
        Ui.pick(count(), 0);
        assertEquals(View.GONE, view(R.id.per).getVisibility());
        assertEquals(View.GONE, interval().getVisibility());
        ok(Ui.settings());

        assertEquals(INTERVAL + "=3600000", Phone.rows());
    }

    @Test
    public void restartsThePhoneForANewLimit() throws Exception {
        hundredPerHour();
        MainActivity activity = Ui.start();

        Ui.pick(count(), 4);
        // A count other than the one read since boot shows the restart notice before saving.
        assertEquals(View.VISIBLE, view(R.id.restart_required).getVisibility());
        ok(Ui.settings());
        AlertDialog prompt = Ui.latest();
        assertEquals("Restart required", shadowOf(prompt).getTitle());
        ok(prompt);

        // The reboot happens off the main thread; the reboot command records the argument it got,
        // here now.
        Ui.waitFor(() -> Phone.rebooted() != null);
        assertEquals("now", Phone.rebooted());
        assertFalse(prompt.isShowing());
        assertFalse(Ui.settings().isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledRestartClosesWithoutRebooting() throws Exception {
        hundredPerHour();
        MainActivity activity = Ui.start();

        // Changing only the interval also requires a restart, so OK brings up the prompt whose
        // cancel is pressed next.
        Ui.pick(interval(), 0);
        ok(Ui.settings());
        Ui.latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Ui.waitFor(activity::isFinishing);
        assertFalse(Ui.settings().isShowing());
        // Gives a stray reboot time to run before asserting none happened.
        Thread.sleep(200);
        assertNull(Phone.rebooted());
    }

    @Test
    public void aCountThatIsNoPresetShowsOtherUntilAPresetIsPicked() throws Exception {
        Phone.put(COUNT, "20");
        Phone.put(INTERVAL, "3600000");
        Ui.start();

        // Stored 20 matches no entry, so Other shows while entry 2 still reads 10; being the value
        // read since boot, it needs no restart.
        assertEquals("Other", Ui.text(count()));
        assertEquals(View.GONE, view(R.id.restart_required).getVisibility());
        assertEquals("10", ((TextView) count().getAdapter().getDropDownView(2, null, count())).getText().toString());
        ok(Ui.settings());
        // Saving Other rewrites the same 20 and leaves the dialog open, so a preset can still be
        // picked.
        assertTrue(Ui.settings().isShowing());
        assertEquals(INTERVAL + "=3600000\n" + COUNT + "=20", Phone.rows());

        Ui.pick(count(), 1);
        assertEquals("5", Ui.text(count()));
        ok(Ui.settings());
        assertEquals(INTERVAL + "=3600000\n" + COUNT + "=5", Phone.rows());
    }

    @Test
    public void unlimitedStandsForAStoredUnlimitedOrZeroCount() throws Exception {
        Phone.put(COUNT, "0");
        Phone.put(INTERVAL, "3600000");
        Ui.start();
        // A stored 0 shows as Unlimited with the interval hidden, and saving it writes 999999999
        // as the count.
        assertEquals("Unlimited", Ui.text(count()));
        assertEquals(View.GONE, interval().getVisibility());

        ok(Ui.settings());
        assertEquals(INTERVAL + "=3600000\n" + COUNT + "=999999999", Phone.rows());
    }

    @Test
    public void theDemoLocksCountsPastFiveAndLinksToTheFullVersion() throws Exception {
        hundredPerHour();
        MainActivity activity = Ui.start();

        View notice = view(R.id.demo_version);
        assertEquals(View.VISIBLE, notice.getVisibility());
        notice.performClick();
        // Tapping the notice starts a VIEW intent for the full version's package.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.syvelia.smsratelimitfull", intent.getDataString());

        // Only count positions 0 and 1 are enabled and drawn black; positions 2 to 9 are disabled
        // and light grey.
        for (int position = 0; position < 10; position++) {
            boolean open = position < 2;
            assertEquals(open, ((MyArrayAdapter) count().getAdapter()).isEnabled(position));
            TextView row = (TextView) count().getAdapter().getDropDownView(position, null, count());
            assertEquals(open ? Color.BLACK : Color.LTGRAY, row.getCurrentTextColor());
        }
    }
}
