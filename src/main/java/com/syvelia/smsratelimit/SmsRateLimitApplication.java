/*
 * Runs once per process before any activity is created, so the crash reporter is initialised
 * before the settings dialog can use it.
 */
package com.syvelia.smsratelimit;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Initialises ACRA, which MainDialog reports its errors to. No report server is named.
 */
@ReportsCrashes(formKey = "")
public class SmsRateLimitApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
    }
}
