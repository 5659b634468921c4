/*
 * Runs TokenRegenerator on one background thread, first after one minute and then 45 minutes after
 * each run finishes. stop cancels the task without interrupting a run in progress and shuts the
 * executor down. Calling start twice schedules two tasks but keeps only the latest handle.
 */
package oracle.cloud.cpi.agent;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class TokenRegeneratorServiceScheduler {
	private static final Logger LOGGER = Logger.getLogger(TokenRegenerator.class.getName());	 
	private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
	private volatile Future<?> scheduledTask = null;
	static final int scheduleInterval = 45;
	
	
	public Future<?> start() {
		scheduledTask = executorService.scheduleWithFixedDelay(new TokenRegenerator(), 1, scheduleInterval, TimeUnit.MINUTES);
		return scheduledTask;
	}
	
	
	/**
	 * Method for shutting down TokenRegenerator thread
	 */
	public void stop() {
		if (scheduledTask != null) {
			scheduledTask.cancel(false);
		}
		executorService.shutdown();
		try {
			// Returns after at most five seconds even if a token attempt, possibly in its
			// one-minute sleep, is still running.
			executorService.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// do nothing
		}
		LOGGER.log(Level.INFO, "TokenRegeneratorService shutdown successfully...");
	}

}
