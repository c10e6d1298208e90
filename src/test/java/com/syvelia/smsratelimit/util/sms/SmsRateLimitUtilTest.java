/*
 * Checks when SmsRateLimitUtil asks for a restart: a limit needs one when it differs from the
 * values read since the device booted, as worked out from the clocks. Each test writes rows, reads
 * them as the app does, then asks.
 */
package com.syvelia.smsratelimit.util.sms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;

import com.syvelia.smsratelimit.Phone;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SmsRateLimitUtilTest {

    private static final Long HOUR = DateUtils.HOUR_IN_MILLIS;
    private static final Long DAY = DateUtils.DAY_IN_MILLIS;

    private SmsRateLimitUtil mUtil;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        mUtil = new SmsRateLimitUtil(RuntimeEnvironment.getApplication());
    }

    /** Reads the phone's limit, as the app does on opening. */
    private void read() throws Exception {
        mUtil.getMaxCount();
        mUtil.getIntervalMs();
    }

    @Test
    public void aRestartIsRequiredForValuesOtherThanTheFirstReadSinceBoot() throws Exception {
        mUtil.setMaxCount(100L);
        mUtil.setIntervalMs(HOUR);
        // This first read since boot fixes 100 per hour as the reference; the later read of 30
        // does not replace it.
        read();
        mUtil.setMaxCount(30L);
        read();

        assertFalse(mUtil.isRestartRequired(100L));
        assertTrue(mUtil.isRestartRequired(30L));
        assertTrue(mUtil.isRestartRequired(null));
        assertFalse(mUtil.isRestartRequired(100L, HOUR));
        assertTrue(mUtil.isRestartRequired(100L, DAY));
        assertTrue(mUtil.isRestartRequired(30L, HOUR));
    }

    @Test
    public void aCountNotSetOrZeroIgnoresTheInterval() throws Exception {
        mUtil.setIntervalMs(HOUR);
        read();
        // A count not set makes the interval irrelevant, so a day matches the hour read.
        assertFalse(mUtil.isRestartRequired(null, DAY));

        mUtil.setMaxCount(0L);
        read();
        // Once 0 has been read, a 0 count matches whatever the interval, while a not-set count
        // counts as a change.
        assertFalse(mUtil.isRestartRequired(0L, DAY));
        assertTrue(mUtil.isRestartRequired(null, HOUR));
    }

    @Test
    public void aNewBootClearsTheValuesReadBefore() throws Exception {
        mUtil.setMaxCount(100L);
        read();
        mUtil.setMaxCount(30L);

        // Robolectric's wall clock leaves out deep sleep, which its clock since boot counts, so the
        // boot time that the app works out moves, as after a restart.
        ShadowSystemClock.simulateDeepSleep(Duration.ofDays(1));
        // After the clock shift this is the first read since boot, so 30 becomes the reference and
        // 100 now differs.
        read();

        assertFalse(mUtil.isRestartRequired(30L));
        assertTrue(mUtil.isRestartRequired(100L));
    }
}
