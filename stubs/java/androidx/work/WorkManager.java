// Stands in for androidx.work.WorkManager (AndroidX WorkManager): enqueued work runs
// on the main looper once its initial delay has passed; it is not kept across process restarts.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class WorkManager {
    private static WorkManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<UUID, Runnable> pending = new HashMap<>();

    private WorkManager(Context appContext) {
        this.appContext = appContext;
    }

    /** The instance for this application. */
    public static synchronized WorkManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) instance = new WorkManager(appContext);
        return instance;
    }

    /** Enqueues a request. */
    public synchronized void enqueue(final WorkRequest request) {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                synchronized (WorkManager.this) {
                    if (pending.remove(request.id) != this) return;
                }
                try {
                    request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(appContext, new WorkerParameters(request.id, request.inputData))
                        .doWork();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        pending.put(request.id, work);
        handler.postDelayed(work, request.initialDelayMillis);
    }

    /** Cancels the work with that id, so that it never runs. */
    public synchronized void cancelWorkById(UUID id) {
        Runnable work = pending.remove(id);
        if (work != null) handler.removeCallbacks(work);
    }
}
