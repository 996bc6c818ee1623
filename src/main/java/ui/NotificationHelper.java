/*
 * Posts one chat message to the system tray. From API 26 on it goes through a single channel, and
 * it uses the app's own icon. Tapping it opens the launch Activity of the given package, when that
 * package has one. The id drives both the notification id and the PendingIntent request code, so a
 * repeated id replaces the earlier notification and its tap target.
 */
package ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class NotificationHelper {
    private static final String CHANNEL_ID = "qk_cs_message";

    /**
     * Posts the chat message as a notification. The id text gives the notification id (its number,
     * or its hashCode when it isn't one), so a message with the same id replaces the earlier one.
     * The icon is the app's own; iconUrl is only logged, as it is a remote address.
     */
    public static void showNotification(Context context, String packageName, String title, String content, String iconUrl, String id) {
        Log.e("NotificationHelper", "showNotification " + packageName + " " + id + " " + iconUrl);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notifyId;
        try {
            notifyId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            // Examples: "42" gives 42 and "abc" gives its hashCode. A null id also makes parseInt
            // throw NumberFormatException, so null lands here and becomes 0.
            notifyId = id == null ? 0 : id.hashCode();
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "客服消息", NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists changes nothing but its name, so doing this
            // for every message still leaves a single channel.
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        int icon = context.getApplicationInfo().icon;
        // An icon of 0 means the app declares none. A notification needs a valid small icon to
        // post, so the system default icon is used instead.
        if (icon == 0) {
            icon = android.R.drawable.sym_def_app_icon;
        }
        builder.setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 23) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // Using notifyId as the request code keeps one PendingIntent per message id. Otherwise
            // every launch intent would be equal, and FLAG_UPDATE_CURRENT would make them all
            // share one.
            builder.setContentIntent(PendingIntent.getActivity(context, notifyId, launch, flags));
        }
        manager.notify(notifyId, builder.build());
    }
}
