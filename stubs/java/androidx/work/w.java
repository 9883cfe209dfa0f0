// Stands in for androidx.work.WorkRequest under its shrunk name `w` (AndroidX WorkManager): only what the app calls.
package androidx.work;

import java.util.UUID;

public abstract class w {
    final UUID id = UUID.randomUUID();
    final Class<? extends Worker> workerClass;
    final e_2 inputData;
    final long initialDelayMillis;

    w(Class<? extends Worker> workerClass, e_2 inputData, long initialDelayMillis) {
        this.workerClass = workerClass;
        this.inputData = inputData;
        this.initialDelayMillis = initialDelayMillis;
    }

    /** The request's id. */
    public UUID a() {
        return id;
    }
}
