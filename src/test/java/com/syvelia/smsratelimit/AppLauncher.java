/*
 * Launches the app the same way the tests do and writes every dialog still showing to standard
 * output, a line per visible non-empty label and a bracketed line per spinner, with dashes between
 * dialogs.
 */
package com.syvelia.smsratelimit;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app, not one of the tests: MainActivity in Robolectric on the stand-in phone that
 * PHONE_ROOT names, as that phone stands; prints what the dialog shows once the limit is read.
 * Run by "mvn test -Dtest=AppLauncher".
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Ui.start();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shown list, so only those still on screen are printed.
            if (shown.isShowing()) {
                System.out.println("----");
                print(shown.getWindow().getDecorView());
            }
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Spinner is tested first because it is itself a view group; its closed value is printed
        // once instead of walking its children.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            System.out.println("[" + ((TextView) spinner.getSelectedView()).getText() + " v]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
