// Stand-in for the Cosmic platform: thread pools and one-off background tasks
package kd.bos.threads;

import kd.bos.host.Store;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {
    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        // This stub ignores the name and size; the platform's pool uses both.
        return new ThreadPool();
    }

    /**
     * a background task: it runs when the caller's transaction has committed (dropped when it rolls back), at once
     * when none is open; like a task on its own thread, its failure is logged and does not reach the caller
     */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        Store.get().onEnded(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.error("background task " + name + " failed", e);
            }
        }, () -> { });
    }
}
