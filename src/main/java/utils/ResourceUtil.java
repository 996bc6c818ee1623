/*
 * Each getter delegates to getIdentifier with a fixed resource type, e.g. getLayoutId looks under
 * "layout".
 */
package utils;

import android.content.Context;

/**
 * Looks resources up by name, so the code works in whichever package the resources are built.
 */
public class ResourceUtil {

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getAnimId(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getRawId(Context context, String name) {
        return getIdentifier(context, name, "raw");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource has that name and type. 0 is never a valid id,
        // so callers must check for it before use.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
