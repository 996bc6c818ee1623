/*
 * Reads screen sizes from the Resources display metrics of the given context.
 */
package utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /** In px. */
    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    /** In px. */
    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    /**
     * The status bar's height in dp (the caller multiplies it by the density); 0 when the system
     * has no such dimension.
     */
    public static int getStatusBarHeight(Context context) {
        // The lookup uses the "android" package because this dimension belongs to the system, not
        // to the app.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId == 0) {
            return 0;
        }
        int px = context.getResources().getDimensionPixelSize(resId);
        // Example: 72 px at density 3.0 gives 24. The division is done in float and Math.round
        // rounds to the nearest int.
        return Math.round(px / getDisplayMetrics(context).density);
    }
}
