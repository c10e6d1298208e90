package com.syvelia.smsratelimit.util.sms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.syvelia.smsratelimit.R;
import com.syvelia.smsratelimit.util.su.BusyBoxRequiredException;
import com.syvelia.smsratelimit.util.su.SuCommandUtil;

import java.io.IOException;

/**
 * SMS rate limit util.
 */
@SuppressLint("SdCardPath")
public class SmsRateLimitUtil {

    private static final String TAG = SmsRateLimitUtil.class.getSimpleName();

    /**
     * When true, the getters return the fixed test values below without running any root command.
     */
    private static final boolean sReturnTestValues = false;

    private static final String DATABASE_FILE = "/data/data/com.android.providers.settings/databases/settings.db";

    private static final String NAME_MAX_COUNT = "sms_outgoing_check_max_count";

    private static final String NAME_INTERVAL_MS = "sms_outgoing_check_interval_ms";

    // Preference key with boot time in UNIX seconds.
    private static final String PREFS_BOOT_TIME = "boot_time";

    /**
     * From API 17 these SMS limits live in the global table; earlier releases keep them in secure.
     */
    private static final String TABLE_NAME = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? "global" : "secure";

    /**
     * {name} and {value} are filled in with String.replace. Names come from the constants above
     * and values from Long.toString, so only digits and a minus sign reach the SQL.
     */
    private static final String SELECT_COMMAND = "-bail -cmd \""
            + "SELECT value FROM " + TABLE_NAME + " WHERE name='{name}';"
            + ".exit\" " + DATABASE_FILE;

    private static final String INSERT_COMMAND = "-bail -cmd \""
            + "INSERT INTO " + TABLE_NAME + " (name,value) VALUES('{name}',{value});"
            + ".exit\" " + DATABASE_FILE;

    private static final String DELETE_COMMAND = "-bail -cmd \""
            + "DELETE FROM " + TABLE_NAME + " WHERE name='{name}';"
            + ".exit\" " + DATABASE_FILE;

    private Context mContext;

    private SharedPreferences mPreferences;

    // Values for testing purposes.
    private static final Long sTestValueMaxCount = null;
    private static final Long sTestValueIntervalMs = null;

    /**
     * Constructor.
     *
     * @param context Context.
     */
    public SmsRateLimitUtil(Context context) {
        // The constructor rejects API levels below Gingerbread (9).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            throw new IllegalStateException("Feature not available before Gingerbread.");
        }
        mContext = context;
        mPreferences = context.getSharedPreferences("sms_rate_limit", Context.MODE_PRIVATE);
    }

    /**
     * Return the updated maximum message count.
     * Store current value to SharedPreferences file.
     *
     * @return Maximum message count, or <code>null</code> if value was not set (or on error).
     * @throws java.io.IOException
     */
    public Long getMaxCount() throws IOException, BusyBoxRequiredException {
        if (sReturnTestValues) {
            return sTestValueMaxCount;
        }
        Long result = null;

        StringBuilder resultString = new StringBuilder();
        SuCommandUtil suCommandUtil = new SuCommandUtil(mContext, R.raw.sqlite3);
        try {
            // sqlite3 output is collected in resultString. A missing row yields empty output,
            // which fails to parse, so null is returned.
            suCommandUtil.executeAsRoot(SELECT_COMMAND.replace("{name}", NAME_MAX_COUNT), resultString, null);

            Log.i(TAG, "getMaxCount, resultString: " + resultString);

            try {
                long value = Long.parseLong(resultString.toString().trim());
                // The value read is recorded together with the current boot time, which
                // isRestartRequired() compares against.
                updatePreferences(NAME_MAX_COUNT, value);
                result = value;
            } catch (Exception e) {
                // Value missing or not a number. Return null.
            }
        } finally {
            suCommandUtil.close();
        }
        return result;
    }

    /**
     * Set the allowed maximum message count.
     *
     * @param maxCount Maximum message count to set, or null to unset.
     */
    public void setMaxCount(Long maxCount) throws IOException, BusyBoxRequiredException {

        SuCommandUtil suCommandUtil = new SuCommandUtil(mContext, R.raw.sqlite3);
        try {
            // Delete setting (if set).
            suCommandUtil.executeAsRoot(DELETE_COMMAND.replace("{name}", NAME_MAX_COUNT), null, null);

            if (maxCount != null) {
                // Re-insert if not set to null.
                suCommandUtil.executeAsRoot(INSERT_COMMAND.replace("{name}", NAME_MAX_COUNT)
                        .replace("{value}", maxCount.toString()), null, null);
            }
        } finally {
            suCommandUtil.close();
        }
    }

    /**
     * Return the updated interval.
     * Store current value to SharedPreferences file.
     *
     * @return Interval in milliseconds, or <code>null</code> if value was not set (or on error).
     * @throws java.io.IOException
     */
    public Long getIntervalMs() throws IOException, BusyBoxRequiredException {
        if (sReturnTestValues) {
            return sTestValueIntervalMs;
        }

        Long result = null;

        StringBuilder resultString = new StringBuilder();
        SuCommandUtil suCommandUtil = new SuCommandUtil(mContext, R.raw.sqlite3);
        try {
            suCommandUtil.executeAsRoot(SELECT_COMMAND.replace("{name}", NAME_INTERVAL_MS), resultString, null);

            Log.i(TAG, "getMaxCount, resultString: " + resultString);

            try {
                long value = Long.parseLong(resultString.toString().trim());
                updatePreferences(NAME_INTERVAL_MS, value);
                result = value;
            } catch (Exception e) {
                // Value missing or not a number. Return null.
            }
        } finally {
            suCommandUtil.close();
        }
        return result;
    }

    /**
     * Set the interval.
     *
     * @param intervalMs Interval in milliseconds to set, or null to unset.
     */
    public void setIntervalMs(Long intervalMs) throws IOException, BusyBoxRequiredException {

        SuCommandUtil suCommandUtil = new SuCommandUtil(mContext, R.raw.sqlite3);
        try {
            // Delete setting (if set).
            suCommandUtil.executeAsRoot(DELETE_COMMAND.replace("{name}", NAME_INTERVAL_MS), null, null);

            if (intervalMs != null) {
                // Re-insert if not set to null.
                suCommandUtil.executeAsRoot(INSERT_COMMAND.replace("{name}", NAME_INTERVAL_MS)
                        .replace("{value}", intervalMs.toString()), null, null);
            }
        } finally {
            suCommandUtil.close();
        }
    }

    /**
     * Return the current boot time in UNIX seconds.
     *
     * @return Boot time in UNIX seconds.
     */
    private long getBootTimeInSeconds() {
        // Boot time is wall-clock time minus time since boot. For example, 1,700,000,100,000 ms
        // now minus 100,000 ms elapsed gives 1,700,000,000 s. Changing the wall clock shifts this
        // value.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
    }

    /**
     * Update the current preferences with boot time and the given setting.
     *
     * If the saved boot time is not equal to the current boot time, any previously saved
     * preferences will be cleared.
     *
     * If the given setting does not exist, it will be stored in preferences. Notice
     * that existing values are never updated, only inserted.
     *
     * @param name Name of setting.
     * @param value Value of the given setting.
     */
    private void updatePreferences(String name, long value) {
        long bootTime = getBootTimeInSeconds();
        long savedBootTime = mPreferences.getLong(PREFS_BOOT_TIME, -1);

        Log.i(TAG, "bootTime: " + bootTime + ", savedBootTime: " + savedBootTime + ", name: " + name);

        // A different boot time means the saved values belong to an earlier boot, so all of them
        // are discarded.
        if (bootTime != savedBootTime) {
            // Clear preferences.
            mPreferences.edit().clear().commit();
        }

        // Only the first value read after each boot is kept. Later reads in the same boot never
        // overwrite it, so the preferences hold the value in effect since boot.
        if (!mPreferences.contains(name)) {
            // Insert setting.
            mPreferences.edit()
                    .putLong(name, value)
                    .putLong(PREFS_BOOT_TIME, bootTime)
                    .commit();
        }
    }

    /**
     * Check whether the given setting (NAME_MAX_COUNT) differs from the
     * saved value.
     *
     * @param maxCount Max count value to check.
     * @return <code>true</code> if max count differs from the saved value, <code>false</code>
     * otherwise.
     */
    public boolean isRestartRequired(Long maxCount) {
        if (maxCount == null) {
            // Null maps to -1, the same default used for a missing preference, so an unset value
            // equals a never-recorded one.
            maxCount = -1L;
        }
        long savedMaxCount = mPreferences.getLong(NAME_MAX_COUNT, -1);

        // maxCount is unboxed here, so the values are compared numerically, not by reference.
        return maxCount != savedMaxCount;
    }

    /**
     * Check whether the given settings (NAME_MAX_COUNT, NAME_INTERVAL_MS) differ
     * from the saved values. The interval is only compared when a max count is set.
     *
     * @param maxCount   Max count value to check.
     * @param intervalMs Interval value to check.
     * @return <code>true</code> if max count or interval differs from the saved value, <code>false</code>
     * otherwise.
     */
    public boolean isRestartRequired(Long maxCount, Long intervalMs) {
        if (maxCount == null) {
            maxCount = -1L;
        }
        if (intervalMs == null) {
            intervalMs = -1L;
        }
        long savedMaxCount = mPreferences.getLong(NAME_MAX_COUNT, -1);
        // With no limit (-1) or a limit of 0, the interval is not compared.
        if (maxCount == -1 || maxCount == 0) {
            return maxCount != savedMaxCount;
        } else {
            long savedIntervalMs = mPreferences.getLong(NAME_INTERVAL_MS, -1);

            return maxCount != savedMaxCount || intervalMs != savedIntervalMs;
        }
    }
}
