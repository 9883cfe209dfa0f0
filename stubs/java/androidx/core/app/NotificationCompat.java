// Stands in for androidx.core.app.NotificationCompat (AndroidX Core) under the shrunk names the app calls,
// handing on to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {
    public static final String CATEGORY_RECOMMENDATION = Notification.CATEGORY_RECOMMENDATION;
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;

    /** The builder. */
    public static class f_2 {
        private final Notification.Builder builder;

        public f_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** The defaults (DEFAULT_* flags). */
        public f_2 n(int defaults) { builder.setDefaults(defaults); return this; }
        /** Auto-cancel. */
        public f_2 g(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        /** The small icon. */
        public f_2 z(int icon) { builder.setSmallIcon(icon); return this; }
        /** The time. */
        public f_2 F(long when) { builder.setWhen(when); return this; }
        /** The ticker. */
        public f_2 C(CharSequence ticker) { builder.setTicker(ticker); return this; }
        /** The text. */
        public f_2 l(CharSequence text) { builder.setContentText(text); return this; }
        /** The style. */
        public f_2 B(d_2 style) { builder.setStyle(style.style); return this; }
        /** The title. */
        public f_2 m(CharSequence title) { builder.setContentTitle(title); return this; }
        /** The content intent. */
        public f_2 k(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        /** The category. */
        public f_2 h(String category) { builder.setCategory(category); return this; }
        /** The visibility. */
        public f_2 E(int visibility) { builder.setVisibility(visibility); return this; }
        /** The large icon. */
        public f_2 t(Bitmap icon) { builder.setLargeIcon(icon); return this; }
        /** The colour. */
        public f_2 j(int argb) { builder.setColor(argb); return this; }
        /** The sound. */
        @SuppressWarnings("deprecation")
        public f_2 A(Uri sound) { builder.setSound(sound); return this; }

        /** Builds the notification. */
        public Notification c() {
            return builder.build();
        }
    }

    /** The big-text style. */
    public static class d_2 {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** The big text. */
        public d_2 h(CharSequence text) { style.bigText(text); return this; }
    }
}
