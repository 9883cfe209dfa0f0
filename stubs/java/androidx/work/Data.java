// Stands in for androidx.work.Data (AndroidX WorkManager): only what the app calls.
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public final class Data {
    private final Map<String, byte[]> values;

    Data(Map<String, byte[]> values) {
        this.values = values;
    }

    public byte[] getByteArray(String key) {
        return values.get(key);
    }

    public static final class Builder {
        private final Map<String, byte[]> values = new HashMap<>();

        public Builder putByteArray(String key, byte[] value) {
            values.put(key, value);
            return this;
        }

        /**
         * No size limit here; WorkManager's build throws past 10240 serialized bytes.
         */
        public Data build() {
            return new Data(new HashMap<>(values));
        }
    }
}
