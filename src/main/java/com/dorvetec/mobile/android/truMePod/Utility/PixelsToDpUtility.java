/*
 * Multiplies sizes by the display's density, so the inputs act as dp or sp and the results are
 * pixels.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

import android.content.Context;

public class PixelsToDpUtility {
    public static int getWidthDp(Context context,int Width) {
        // Adding 0.5 rounds to nearest: 15 at density 1.5 gives 22.5 + 0.5 = 23.
        return (int) (Width * context.getResources().getDisplayMetrics().density+ 0.5f);
    }

    public static int getHeightDp(Context context,int height) {
        return (int) (height * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pixelToSp(Context context, int pixels) {
        // Scales the value by the display's scaled (font) density
        return (int) (pixels * context.getResources().getDisplayMetrics().scaledDensity);
    }

}
