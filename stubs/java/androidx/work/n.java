// Stands in for androidx.work.OneTimeWorkRequest under its shrunk name `n` (AndroidX WorkManager): only what the app calls.
package androidx.work;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class n extends w {
    n(Class<? extends Worker> workerClass, e_2 inputData, long initialDelayMillis) {
        super(workerClass, inputData, initialDelayMillis);
    }

    /** The builder. */
    public static final class a {
        private final Class<? extends Worker> workerClass;
        private e_2 inputData = new e_2(new HashMap<String, byte[]>());
        private long initialDelayMillis;

        public a(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        /** The input data. */
        public a h(e_2 inputData) {
            this.inputData = inputData;
            return this;
        }

        /** The initial delay. */
        public a g(long duration, TimeUnit unit) {
            initialDelayMillis = unit.toMillis(duration);
            return this;
        }

        /** Builds the request. */
        public n b() {
            return new n(workerClass, inputData, initialDelayMillis);
        }
    }
}
