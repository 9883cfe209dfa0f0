// Stands in for androidx.work.WorkerParameters (AndroidX WorkManager): the work's id and input data.
package androidx.work;

import java.util.UUID;

public final class WorkerParameters {
    final UUID id;
    final e_2 inputData;

    WorkerParameters(UUID id, e_2 inputData) {
        this.id = id;
        this.inputData = inputData;
    }
}
