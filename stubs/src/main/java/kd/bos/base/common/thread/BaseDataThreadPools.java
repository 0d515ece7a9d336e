// Stand-in for the absent platform: a fixed thread pool for background base-data tasks.
package kd.bos.base.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public final class BaseDataThreadPools {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "basedata-pool");
        t.setDaemon(true);
        return t;
    });

    private BaseDataThreadPools() {
    }

    private static final AtomicInteger PENDING = new AtomicInteger();

    public static void execute(Runnable task, BaseDataTaskType type) {
        POOL.execute(counted(task));
    }

    /** Setting for tests and the example: waits until every queued task has ended. */
    public static void awaitIdle() {
        while (PENDING.get() > 0) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static Runnable counted(Runnable task) {
        PENDING.incrementAndGet();
        return () -> {
            try {
                task.run();
            } finally {
                PENDING.decrementAndGet();
            }
        };
    }

    public static void executeIncludeRequestContext(Runnable task, BaseDataTaskType type) {
        POOL.execute(counted(withContext(task)));
    }

    /** Runs in the pool, or in the caller's thread when the pool refuses the task. */
    public static void tryExecuteIncludeRequestContext(Runnable task, BaseDataTaskType type) {
        Runnable counted = counted(withContext(task));
        try {
            POOL.execute(counted);
        } catch (RejectedExecutionException e) {
            counted.run();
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
