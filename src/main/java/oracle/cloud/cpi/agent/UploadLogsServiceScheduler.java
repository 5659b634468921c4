/*
 * Runs UploadLogsService on a single-thread scheduler, first 2 minutes after start and then 5
 * minutes after each run ends. stop cancels the task without interrupting a running upload and
 * waits up to 5 seconds for the executor.
 */
package oracle.cloud.cpi.agent;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class UploadLogsServiceScheduler {

    /**
     * Uses UploadLogsService's logger name, so these messages appear under that logger.
     */
    private static final Logger LOGGER = Logger.getLogger(UploadLogsService.class.getName());
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private volatile Future<?> scheduledLogUploadTask = null;
    /**
     * Package-visible so UploadLogsService can quote the interval in its failure warning.
     */
    static final int uploadLogScheduleInterval = 5; // in minutes

    public Future<?> start() {
        scheduledLogUploadTask = executorService.scheduleWithFixedDelay(new UploadLogsService(), 2, uploadLogScheduleInterval, TimeUnit.MINUTES);
        return scheduledLogUploadTask;
    }

    public void stop() {
        if (scheduledLogUploadTask != null) {
            scheduledLogUploadTask.cancel(false);
        }
        executorService.shutdown();
        try {
            executorService.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        LOGGER.log(Level.INFO, "UploadLogService shutdown successfully...");
    }
}
