/*
 * Runs one health check over all recorded consumer threads. Any thread whose last recorded stage
 * is more than 360000 ms old is logged as SEVERE with that stage and its time. An INFO line is
 * written only if no entry is stale.
 */
package oracle.cloud.cpi.agent.transport;

import java.time.Instant;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConsumerThreadMonitor implements Runnable{
    private static final Logger LOGGER = Logger.getLogger(ConsumerThreadMonitor.class.getName());

    @Override
    public void run() {
        // Determine if we are still running, proceeding through the process steps as expected
        Thread.currentThread().setName("CAgent-ConsumerThreadMonitor");
        ConsumerStateManager.dump();
        Set<String> keySet = ConsumerStateManager.getConsumerThreadNames();
        // Stays true when the map is empty, so a run with no recorded threads also logs that all
        // consumers are alive.
        boolean everythingRunning = true;
        for (String threadName : keySet) {
            ConsumerState consumerState = ConsumerStateManager.getConsumerState(threadName);
            if (consumerState == null) { // entry removed concurrently
                continue;
            }
            // For example, an entry recorded 400000 ms ago exceeds 360000 and is reported, while
            // one recorded 300000 ms ago is not.
            long lastUpdate = consumerState.getTimeFromCreation();
            if (lastUpdate > 360000) { // If more than 6 minutes has passed since last update
                everythingRunning = false;
                ConsumerState.State lastState = consumerState.getState();
                LOGGER.log(Level.SEVERE, threadName + " seems to have stopped. Last known state was " + lastState +
                        " recorded at " + Instant.ofEpochMilli(consumerState.getCreationTimeStamp()));
            }
        }
        if(everythingRunning) {
            LOGGER.log(Level.INFO, "All agent consumers are alive.");
        }
    }
}
