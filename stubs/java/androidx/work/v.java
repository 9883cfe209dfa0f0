// Stands in for androidx.work.WorkManager under its shrunk name `v` (AndroidX WorkManager): enqueued work runs
// on the main looper once its initial delay has passed; it is not kept across process restarts.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class v {
    private static v instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<UUID, Runnable> pending = new HashMap<>();

    private v(Context appContext) {
        this.appContext = appContext;
    }

    /** The instance for this application. */
    public static synchronized v h(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) instance = new v(appContext);
        return instance;
    }

    /** Enqueues a request. */
    public synchronized void c(final w request) {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                synchronized (v.this) {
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
    public synchronized void b(UUID id) {
        Runnable work = pending.remove(id);
        if (work != null) handler.removeCallbacks(work);
    }
}
