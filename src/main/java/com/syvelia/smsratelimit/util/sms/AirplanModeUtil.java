/*
 * Turns airplane mode on or off through root commands and reports whether that worked. On API 17
 * and later, one shell line stores the global setting and broadcasts the airplane-mode intent, and
 * success means exit code 0. On older releases the setting row is rewritten in the settings
 * database through a SuCommandUtil built from the bundled sqlite3 resource. The broadcast is then
 * sent separately, and success only means nothing threw. Any exception yields false.
 */
package com.syvelia.smsratelimit.util.sms;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.syvelia.smsratelimit.R;
import com.syvelia.smsratelimit.util.su.SuCommandUtil;
import com.syvelia.smsratelimit.util.su.SuProcessUtil;

/**
 * Airplane mode util.
 */
public class AirplanModeUtil {

    private static final String TAG = AirplanModeUtil.class.getSimpleName();

    private static final String DATABASE_FILE = "/data/data/com.android.providers.settings/databases/settings.db";

    /**
     * The setting sits in the global table from API 17 on and in the system table before that. The
     * table is chosen once, when the class loads.
     */
    private static final String TABLE_NAME = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? "global" : "system";

    /**
     * Delete then insert leaves exactly one row with value 1, whether or not one existed. -bail
     * stops the sqlite3 shell at the first failing statement.
     */
    private static final String ENABLE_COMMAND =
            "-bail -cmd \"" +
                    "DELETE FROM " + TABLE_NAME + " WHERE name='airplane_mode_on';" +
                    "INSERT INTO " + TABLE_NAME + " (name,value) VALUES('airplane_mode_on',1);" +
                    ".exit\" " + DATABASE_FILE;

    private static final String DISABLE_COMMAND =
            "-bail -cmd \"" +
                    "DELETE FROM " + TABLE_NAME + " WHERE name='airplane_mode_on';" +
                    "INSERT INTO " + TABLE_NAME + " (name,value) VALUES('airplane_mode_on',0);" +
                    ".exit\" " + DATABASE_FILE;

    /**
     * Two commands joined by a semicolon in one root call: first store the setting, then broadcast
     * the change with a boolean state extra.
     */
    private static final String ENABLE_COMMAND_JELLY_BEAN_MR1 = "settings put global airplane_mode_on 1;am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true";

    private static final String DISABLE_COMMAND_JELLY_BEAN_MR1 = "settings put global airplane_mode_on 0;am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false";

    private Context mContext;

    /**
     * Constructor.
     *
     * @param context Context.
     */
    public AirplanModeUtil(Context context) {
        mContext = context;
    }

    /**
     * Enable airplane mode.
     *
     * @return Success.
     */
    public boolean enable() {
        boolean returnValue = false;
        Log.i(TAG, "Enabling airplane mode.");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                int exitCode = SuProcessUtil.executeAsRoot(ENABLE_COMMAND_JELLY_BEAN_MR1);
                Log.i(TAG, "exitCode: " + exitCode);
                returnValue = (exitCode == 0);
            } else {

                // Only the older path needs the sqlite3 resource; finally closes the util even
                // when the SQL step throws.
                SuCommandUtil suCommandUtil = new SuCommandUtil(mContext, R.raw.sqlite3);
                try {
                    suCommandUtil.executeAsRoot(ENABLE_COMMAND, null, null);

                    String am = "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true";
                    int exitCode = SuProcessUtil.executeAsRoot(am);
                    Log.i(TAG, "exitCode: " + exitCode);
                    // True regardless of the broadcast exit code, which is only logged.
                    returnValue = true;
                } finally {
                    suCommandUtil.close();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Disable airplane mode.
     *
     * @return Success.
     */
    public boolean disable() {
        // Mirrors enable(), with value 0 and state false.
        boolean returnValue = false;
        Log.i(TAG, "Disabling airplane mode.");
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                int exitCode = SuProcessUtil.executeAsRoot(DISABLE_COMMAND_JELLY_BEAN_MR1);
                Log.i(TAG, "exitCode: " + exitCode);
                returnValue = (exitCode == 0);
            } else {
                SuCommandUtil suCommandUtil = new SuCommandUtil(mContext, R.raw.sqlite3);
                try {
                    suCommandUtil.executeAsRoot(DISABLE_COMMAND, null, null);

                    String am = "am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false";
                    int exitCode = SuProcessUtil.executeAsRoot(am);
                    Log.i(TAG, "exitCode: " + exitCode);
                    returnValue = true;
                } finally {
                    suCommandUtil.close();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            returnValue = false;
        }
        return returnValue;
    }
}
