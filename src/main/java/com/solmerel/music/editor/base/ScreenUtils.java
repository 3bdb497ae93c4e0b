/*
 * Reads the display size from the context's resources, in pixels or converted to dp by dividing by
 * density.
 */
package com.solmerel.music.editor.base;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    public static float getDpWidth(Context context) {
        return getScreenWidth(context) / metrics(context).density;
    }

    /**
     * Converts the given pixel height rather than the screen's; for example, 1920 at density 3.0
     * gives 640.
     */
    public static float getDpHeight(Context context, int height) {
        return height / metrics(context).density;
    }
}
