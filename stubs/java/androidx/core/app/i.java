// Stands in for androidx.core.app.NotificationChannelCompat under its shrunk name `i` (AndroidX Core),
// handing on to android.app.NotificationChannel.
package androidx.core.app;

import android.app.NotificationChannel;
import android.media.AudioAttributes;
import android.net.Uri;

public class i {
    final NotificationChannel channel;

    i(NotificationChannel channel) {
        this.channel = channel;
    }

    /** The builder: id, importance, name, sound. */
    public static class a {
        private final String id;
        private final int importance;
        private CharSequence name;
        private Uri sound;
        private AudioAttributes audioAttributes;

        public a(String id, int importance) {
            this.id = id;
            this.importance = importance;
        }

        /** The name. */
        public a b(CharSequence name) { this.name = name; return this; }

        /** The sound. */
        public a c(Uri sound, AudioAttributes audioAttributes) {
            this.sound = sound;
            this.audioAttributes = audioAttributes;
            return this;
        }

        /** Builds the channel. */
        public i a() {
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            if (sound != null) channel.setSound(sound, audioAttributes);
            return new i(channel);
        }
    }
}
