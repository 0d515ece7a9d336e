// Stand-in for the absent platform: a fixed thread pool for background base-data tasks.
package kd.bos.base.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import kd.bos.context.RequestContext;

public final class BaseDataThreadPools {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "basedata-pool");
        t.setDaemon(true);
        return t;
    });

    private BaseDataThreadPools() {
    }

    public static void execute(Runnable task, BaseDataTaskType type) {
        POOL.execute(task);
    }

    public static void executeIncludeRequestContext(Runnable task, BaseDataTaskType type) {
        POOL.execute(withContext(task));
    }

    /** Runs in the pool, or in the caller's thread when the pool refuses the task. */
    public static void tryExecuteIncludeRequestContext(Runnable task, BaseDataTaskType type) {
        try {
            POOL.execute(withContext(task));
        } catch (RejectedExecutionException e) {
            task.run();
        }
    }

    // Copies the caller's request context into the pool thread for the task's duration.
    private static Runnable withContext(Runnable task) {
        RequestContext caller = RequestContext.get();
        RequestContext copy = new RequestContext();
        copy.setCurrUserId(caller.getCurrUserId());
        copy.setLang(caller.getLang());
        return () -> {
            RequestContext.set(copy);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        };
    }
}
