// Stand-in for the Cosmic platform: a named thread pool
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.context.RequestContext;

public class ThreadPool {
    ThreadPool() {
    }

    /** runs the task at once on the caller's thread (the host has one database connection); the future holds its result */
    public <T> Future<T> submit(Callable<T> task, RequestContext context) {
        FutureTask<T> future = new FutureTask<>(task);
        // Unlike the platform, runs synchronously.
        future.run();
        return future;
    }
}
