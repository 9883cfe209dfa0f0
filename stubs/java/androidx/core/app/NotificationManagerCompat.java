// Stands in for androidx.core.app.NotificationManagerCompat (AndroidX Core): only what the app calls,
// handing on to android.app.NotificationManager.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    public static final int IMPORTANCE_DEFAULT = NotificationManager.IMPORTANCE_DEFAULT;

    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public void createNotificationChannel(NotificationChannelCompat channel) {
        // Unlike AndroidX, which skips this below API 26, this stub always calls the platform
        // method.
        manager.createNotificationChannel(channel.channel);
    }

    public void notify(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
