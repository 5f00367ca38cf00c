// Stand-in for the maker's tools library: a named fixed pool of worker threads that counts its unfinished tasks.
package tools.concurrent.threadPool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ThreadPool {
    @NotNull
    private static final Logger log = Logger.getLogger(ThreadPool.class);
    @NotNull
    private final ThreadPoolExecutor executor;
    @NotNull
    private final AtomicInteger activeTasks = new AtomicInteger();

    public ThreadPool(int coreThreads, int maxThreads, @NotNull final String name) {
        final AtomicInteger threadNumber = new AtomicInteger();
        executor = new ThreadPoolExecutor(coreThreads, maxThreads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            public Thread newThread(@NotNull Runnable r) {
                Thread thread = new Thread(r, name + '-' + threadNumber.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void execute(@NotNull final Task task) {
        activeTasks.incrementAndGet();
        executor.execute(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    log.error("task " + task + " failed", e);
                } finally {
                    activeTasks.decrementAndGet();
                }
            }
        });
    }

    /** Tasks queued or running. */
    public int getActiveTasksCount() {
        return activeTasks.get();
    }

    public void shutDown() {
        executor.shutdown();
    }
}
