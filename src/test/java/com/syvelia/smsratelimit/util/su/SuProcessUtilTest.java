/*
 * Runs root commands through the phone's su to check that large output is drained and that paths
 * with spaces reach the command intact.
 */
package com.syvelia.smsratelimit.util.su;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvelia.smsratelimit.Phone;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SuProcessUtilTest {

    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    @Test(timeout = 20000)
    public void readsOutputLargerThanAPipeHolds() throws Exception {
        StringBuilder result = new StringBuilder();

        // seq prints far more than a pipe buffer holds; the timeout catches a hang from unread
        // output.
        assertEquals(0, SuProcessUtil.executeAsRoot("seq 100000", result, null));
        assertTrue(result.toString().endsWith("\n99999\n100000\n"));
        assertEquals(0, SuProcessUtil.executeAsRoot("seq 100000"));
    }

    @Test
    public void setsThePermissionsOfAPathWithASpace() throws Exception {
        File file = new File(Phone.ROOT, "data/a command");
        assertTrue(file.createNewFile());

        // The path is passed whole despite its space, and /data maps into the phone folder.
        SuProcessUtil.setExecPermission("/data/a command");

        assertTrue(file.canExecute());
    }
}
