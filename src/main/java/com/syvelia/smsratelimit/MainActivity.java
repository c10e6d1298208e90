/*
 * Shows the settings dialog as soon as the activity is created and finishes the activity from the
 * dialog's dismiss listener, so any way of closing the dialog also ends the activity.
 */
package com.syvelia.smsratelimit;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The app's start: shows the settings dialog, and ends when it closes.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainDialog dialog = new MainDialog(this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }
}
