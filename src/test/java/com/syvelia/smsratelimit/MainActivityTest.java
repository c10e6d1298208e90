package com.syvelia.smsratelimit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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

    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    @Test
    public void opensWithTheLimitReadFromThePhone() throws Exception {
        Phone.put("sms_outgoing_check_max_count", "100");
        Phone.put("sms_outgoing_check_interval_ms", "3600000");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("SMS Rate Limit", shadowOf(dialog).getTitle());
        assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        // The limit is read on a worker thread, and comes through only when the looper runs again.
        ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
        assertEquals("Please wait…", ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(content.getChildAt(1) instanceof ProgressBar);

        Ui.waitFor(() -> dialog.findViewById(R.id.max_count) != null);
        Spinner count = dialog.findViewById(R.id.max_count);
        Spinner interval = dialog.findViewById(R.id.interval_ms);
        Ui.waitFor(() -> count.getSelectedView() != null && interval.getSelectedView() != null);
        assertEquals("100", ((TextView) count.getSelectedView()).getText().toString());
        assertEquals("hour", ((TextView) interval.getSelectedView()).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.per).getVisibility());
        assertEquals(View.VISIBLE, interval.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.restart_required).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Ui.waitFor(() -> controller.get().isFinishing());
    }
}
