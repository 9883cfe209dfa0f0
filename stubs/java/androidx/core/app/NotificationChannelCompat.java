// Stands in for androidx.core.app.NotificationChannelCompat (AndroidX Core): only what the app calls,
// handing on to android.app.NotificationChannel.
package androidx.core.app;

import android.app.NotificationChannel;
import android.media.AudioAttributes;
import android.net.Uri;

public class NotificationChannelCompat {
    final NotificationChannel channel;

    NotificationChannelCompat(NotificationChannel channel) {
        this.channel = channel;
    }

    public static class Builder {
        private final String id;
        private final int importance;
        private CharSequence name;
        private Uri sound;
        private AudioAttributes audioAttributes;

        public Builder(String id, int importance) {
            this.id = id;
            this.importance = importance;
        }

        public Builder setName(CharSequence name) { this.name = name; return this; }

        public Builder setSound(Uri sound, AudioAttributes audioAttributes) {
            this.sound = sound;
            this.audioAttributes = audioAttributes;
            return this;
        }

        public NotificationChannelCompat build() {
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            // A null sound keeps the platform default sound in this stub; AndroidX passes null on,
            // silencing the channel.
            if (sound != null) channel.setSound(sound, audioAttributes);
            return new NotificationChannelCompat(channel);
        }
    }
}
