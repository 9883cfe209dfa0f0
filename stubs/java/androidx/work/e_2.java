// Stands in for androidx.work.Data under its shrunk name `e_2` (AndroidX WorkManager): only what the app calls.
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public final class e_2 {
    private final Map<String, byte[]> values;

    e_2(Map<String, byte[]> values) {
        this.values = values;
    }

    /** The byte array under a key, or null. */
    public byte[] j(String key) {
        return values.get(key);
    }

    /** The builder. */
    public static final class a {
        private final Map<String, byte[]> values = new HashMap<>();

        /** Puts a byte array. */
        public a f(String key, byte[] value) {
            values.put(key, value);
            return this;
        }

        /** Builds the data. */
        public e_2 a() {
            return new e_2(new HashMap<>(values));
        }
    }
}
