/*
 * Stand-in for the platform's thread life-cycle manager: the wrapped executor runs each task with
 * the RequestContext of the thread that submitted it, and puts the worker's own back afterwards.
 */
package kd.bos.thread;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

public final class ThreadLifeCycleManager {

    private ThreadLifeCycleManager() {
    }

    public static ExecutorService wrapExecutorService(ExecutorService original) {
        return new AbstractExecutorService() {
            @Override
            public void execute(Runnable task) {
                RequestContext submitter = RequestContext.get();
                original.execute(() -> {
                    RequestContext own = RequestContext.get();
                    RequestContext.set(submitter);
                    try {
                        task.run();
                    } finally {
                        RequestContext.set(own);
                    }
                });
            }

            @Override
            public void shutdown() {
                original.shutdown();
            }

            @Override
            public List<Runnable> shutdownNow() {
                return original.shutdownNow();
            }

            @Override
            public boolean isShutdown() {
                return original.isShutdown();
            }

            @Override
            public boolean isTerminated() {
                return original.isTerminated();
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
                return original.awaitTermination(timeout, unit);
            }
        };
    }
}
