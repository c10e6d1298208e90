/*
 * Checks AirplanModeUtil against a freshly reset phone: each switch writes the airplane_mode_on
 * global row and sends one broadcast, and both report false when su fails.
 */
package com.syvelia.smsratelimit.util.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvelia.smsratelimit.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AirplanModeUtilTest {

    private AirplanModeUtil mUtil;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        mUtil = new AirplanModeUtil(RuntimeEnvironment.getApplication());
    }

    @Test
    public void enableAndDisableWriteTheSettingAndBroadcastIt() throws Exception {
        assertTrue(mUtil.enable());
        assertEquals("airplane_mode_on=1", Phone.rows());
        assertTrue(mUtil.disable());
        assertEquals("airplane_mode_on=0", Phone.rows());
        // Broadcasts are logged in order, state true from enable then false from disable.
        assertEquals("broadcast -a android.intent.action.AIRPLANE_MODE --ez state true\n"
                + "broadcast -a android.intent.action.AIRPLANE_MODE --ez state false", Phone.broadcasts());
    }

    @Test
    public void bothFailWhenSuFails() throws Exception {
        Phone.command("su", 1);
        // A failing su is reported as false return values, not as an exception.
        assertFalse(mUtil.enable());
        assertFalse(mUtil.disable());
    }
}
