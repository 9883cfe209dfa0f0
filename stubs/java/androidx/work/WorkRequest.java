// Stands in for androidx.work.WorkRequest (AndroidX WorkManager): only what the app calls.
package androidx.work;

import java.util.UUID;

public abstract class WorkRequest {
    final UUID id = UUID.randomUUID();
    final Class<? extends Worker> workerClass;
    final Data inputData;
    final long initialDelayMillis;

    WorkRequest(Class<? extends Worker> workerClass, Data inputData, long initialDelayMillis) {
        this.workerClass = workerClass;
        this.inputData = inputData;
        this.initialDelayMillis = initialDelayMillis;
    }

    public UUID getId() {
        return id;
    }
}
