// Stands in for androidx.work.ListenableWorker (AndroidX WorkManager): only what the app calls.
package androidx.work;

import android.content.Context;

import java.util.UUID;

public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters params;

    /**
     * Null arguments are kept here; WorkManager's constructor throws IllegalArgumentException for
     * them.
     */
    public ListenableWorker(Context appContext, WorkerParameters params) {
        this.appContext = appContext;
        this.params = params;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final UUID getId() {
        return params.id;
    }

    public final Data getInputData() {
        return params.inputData;
    }

    public static class Result {
        public static Result success() {
            return new Result();
        }
    }
}
