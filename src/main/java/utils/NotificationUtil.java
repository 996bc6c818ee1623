/*
 * Reports whether this app may post notifications, asking NotificationManager from API 24 on.
 */
package utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationUtil {

    /**
     * Whether the user lets this app post notifications. Before API 24 there is no such query,
     * and notifications are on.
     */
    public static boolean isNotificationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This reflects only the app-wide switch; a channel the user has turned off still
            // counts as enabled.
            return manager.areNotificationsEnabled();
        }
        return true;
    }
}
