/*
 * Runs one SyncService on a single-thread scheduler. The first run comes 60 seconds after start
 * and each later run 60 seconds after the previous one ends. stop cancels the task and shuts the
 * executor down.
 */
package oracle.cloud.cpi.agent;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class SyncServiceScheduler  {
    private static final Logger LOGGER = Logger.getLogger(SyncServiceScheduler.class.getName());

    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private volatile Future<?> scheduledTask = null;

    public Future<?> start() {
        return scheduleNextTask(new SyncService());
    }

    private Future<?> scheduleNextTask(Runnable task) {
        // Fixed delay means runs never overlap. Under ScheduledExecutorService rules, an exception
        // escaping run suppresses all later runs.
        scheduledTask = executorService.scheduleWithFixedDelay(task, 60, 60, TimeUnit.SECONDS);
        return scheduledTask;
    }

    public void stop() {
        if (scheduledTask != null) {
            // false lets a run already in progress finish instead of interrupting it.
            scheduledTask.cancel(false);
        }
        executorService.shutdown();
        try {
            // Waits at most 5 seconds; the success message below is logged even if a run is still
            // going or the wait is interrupted.
            executorService.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        LOGGER.log(Level.INFO, "Sync Service shutdown successfully...");
    }
}
