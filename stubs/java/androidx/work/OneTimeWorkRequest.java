// Stands in for androidx.work.OneTimeWorkRequest (AndroidX WorkManager): only what the app calls.
package androidx.work;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest extends WorkRequest {
    OneTimeWorkRequest(Class<? extends Worker> workerClass, Data inputData, long initialDelayMillis) {
        super(workerClass, inputData, initialDelayMillis);
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private Data inputData = new Data(new HashMap<String, byte[]>());
        private long initialDelayMillis;

        /**
         * Takes only Worker subclasses here; WorkManager's builder accepts any ListenableWorker.
         */
        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public Builder setInitialDelay(long duration, TimeUnit unit) {
            initialDelayMillis = unit.toMillis(duration);
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, inputData, initialDelayMillis);
        }
    }
}
