package org.valvino.core;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The worker background work runs on, off the caller's thread.
 *
 * <p>Two threads, so one slow task cannot hold up the scheduled ones. Daemon,
 * so a wedged call cannot keep the process alive.
 */
public final class ValvinoWorker {

    private final ScheduledThreadPoolExecutor executor;
    private final Logger logger;

    public ValvinoWorker(Logger logger) {
        this.logger = logger;
        executor = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
            // Only touched inside the synchronized newThread, so names stay unique:
            // valvino-worker-1, valvino-worker-2.
            private int count;

            @Override
            public synchronized Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "valvino-worker-" + (++count));
                thread.setDaemon(true);
                return thread;
            }
        });
        // A cancelled task must not still hold its queue slot.
        executor.setRemoveOnCancelPolicy(true);
    }

    /** Runs {@code task} off the caller's thread; failures are logged, not thrown. */
    public void submit(Runnable task) {
        try {
            executor.execute(guarded(task));
        } catch (RuntimeException e) {
            // After shutdown, execute refuses new tasks; that is logged and the task dropped.
            logger.log(Level.FINE, "Background task refused.", e);
        }
    }

    public ScheduledFuture<?> every(long periodMillis, Runnable task) {
        // The delay counts from the end of each run, so a slow run pushes the next one back rather
        // than overlapping it. The first run comes one period after scheduling.
        return executor.scheduleWithFixedDelay(
                guarded(task), periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        // Interrupts running tasks and drops queued ones.
        executor.shutdownNow();
    }

    private Runnable guarded(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    logger.log(Level.FINE, "Background task failed.", e);
                }
            }
        };
    }
}
