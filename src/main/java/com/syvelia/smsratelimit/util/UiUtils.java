/*
 * Static display helper; the private constructor stops instances.
 */
package com.syvelia.smsratelimit.util;

import android.content.Context;

/**
 * UI helpers.
 */
public class UiUtils {

    private UiUtils() {
    }

    /**
     * Convert density-independent pixels to pixels.
     *
     * @param context Context.
     * @param dp      Density-independent pixels.
     * @return Pixels, rounded.
     */
    public static int dp2px(Context context, int dp) {
        // Multiplies by the screen density and rounds to nearest, e.g. 3 dp at density 1.5 is 4.5,
        // which rounds to 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
