/*
 * Runs ConsumerThreadMonitor on its own single background thread, first immediately and then
 * 180000 ms after each check ends. stop cancels the task and shuts the executor down, after which
 * this scheduler cannot be started again.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class ConsumerThreadMonitorScheduler {
    private static final Logger LOGGER = Logger.getLogger(ConsumerThreadMonitorScheduler.class.getName());

    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private volatile Future<?> scheduledTask = null;

    public Future<?> start() {
        return scheduleNextTask(new ConsumerThreadMonitor());
    }

    private Future<?> scheduleNextTask(Runnable task) {
        // With the monitor's six-minute limit, a thread that stops updating is reported at most
        // about nine minutes after its last update.
        scheduledTask = executorService.scheduleWithFixedDelay(task, 0L, 180000L, TimeUnit.MILLISECONDS);
        return scheduledTask;
    }

    public void stop() {
        if (scheduledTask != null) {
            // Passing false lets a check already running finish instead of being interrupted.
            scheduledTask.cancel(false);
        }
        executorService.shutdown();
        try {
            executorService.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        LOGGER.log(Level.INFO, "Shutting down Consumer Thread Monitoring Service.");
    }
}
