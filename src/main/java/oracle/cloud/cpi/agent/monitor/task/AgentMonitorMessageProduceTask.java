/*
 * Sends one agent status message per run and shuts the monitoring scheduler down when sends keep
 * failing with codes treated as decommissioning. Each loop pass builds a fresh status string and
 * sends it. Success, or a failure outside the decommission set, ends the loop. A decommission
 * failure repeats the loop at once with no pause, while the start time stays fixed at the first
 * failing pass so CpiUtils can judge the elapsed time before it allows termination.
 */
package oracle.cloud.cpi.agent.monitor.task;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.monitor.AgentMonitoringScheduler;
import oracle.cloud.cpi.agent.monitor.api.AgentStatusUpdater;
import oracle.cloud.cpi.agent.monitor.task.rest.MonitoringMessageSenderUtils;
import oracle.cloud.cpi.agent.util.CpiUtils;

/**
 * It defines the schedule task for Producing Agent monitoring messages.
 * 
 * 
 */
@Deprecated
public class AgentMonitorMessageProduceTask implements Runnable {

    private final static Logger LOGGER = Logger.getLogger(AgentMonitorMessageProduceTask.class.getName());

    private AgentStatusUpdater cpiAgentStatusUpdater;

    /**
     * Instantiates a new agent monitor message produce task.
     * 
     * @param agentStatusUpdater
     *            the agent status updater
     * @param publishMsgIntervalCount
     *            the publish msg interval count
     */
    public AgentMonitorMessageProduceTask(final AgentStatusUpdater agentStatusUpdater,
            final int publishMsgIntervalCount) {
        this.cpiAgentStatusUpdater = agentStatusUpdater;
    }

    @Override
    public void run() {

        long startTime = -1;
        boolean errorSecFlag = false;
        boolean connectedFlag = true;
        // Read once per run, this flag widens the decommission test from 401, 403 and 404 to every
        // code other than 200.
        boolean terminateOnAllErrorsFlag = CpiUtils.isAgentTerminationOnAllErrorCodes();

        // Retries only while the send fails with a decommission error code
        while (connectedFlag) {

            // After the first decommission failure errorSecFlag stays true, so startTime is not
            // reset and the elapsed time measured below grows across retries.
            if (!errorSecFlag)
                startTime = System.currentTimeMillis();

            LOGGER.log(Level.FINER, "Executing AgentMonitorScheduler producer instance");

            String agentStatus = cpiAgentStatusUpdater.createAgentStatus();

            try {
                MonitoringMessageSenderUtils.sendAgentMonitoringMessage(agentStatus);
                break;

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to produce agent monitoring message due to {0}", e.getMessage());

                // The code comes from the exception message itself: a message of 404 gives 404,
                // while descriptive text gives -1.
                int responseErrorCode = getErrorCode(e);
                if (checkForDecommisionedException(responseErrorCode, terminateOnAllErrorsFlag)) {

                    errorSecFlag = true;

                    boolean terminateFlag = CpiUtils.canTerminateDecommissionedInstance(System.currentTimeMillis()
                            - startTime, terminateOnAllErrorsFlag);

                    if (terminateFlag) {
                        LOGGER.log(Level.WARNING,
                                "Terminate flag activated. Signalling termination of heartbeat thread.");

                        connectedFlag = false;
                    }
                } else {
                    break;
                }
            }
        }

        // connectedFlag is false only when termination was granted; a successful send or a
        // non-decommission failure leaves the scheduler running.
        if (!connectedFlag) {
            LOGGER.log(Level.INFO, "Cancelling monitoring message");
            AgentMonitoringScheduler.getInstance().cancelScheduledAgentMonitoringMessage();

            LOGGER.log(Level.INFO, "Shutting down monitoring scheduler");
            AgentMonitoringScheduler.getInstance().shutDownScheduler();
        }

    }

    /**
     * Returns -1 when the message is null or not a plain integer, because the parse failure is
     * swallowed.
     */
    private int getErrorCode(Exception e) {

        int responseErrorCode = -1;

        try {

            responseErrorCode = Integer.parseInt(e.getMessage());

        } catch (Exception parseException) {

            // The exception does not contain an error code.

        }

        return responseErrorCode;
    }

    /**
     * With the all-errors flag, the -1 from an unparsable message also counts as decommissioned
     * because it differs from 200; without the flag, only 401, 403 or 404 count.
     */
    private boolean checkForDecommisionedException(int errorCode, boolean allErrorFlag) {

        final int ERROR_OK = 200;
        final int ERROR_NOT_FOUND = 404;
        final int ERROR_UNAUTHORIZED = 401;
        final int ERROR_FORBIDDEN = 403;

        boolean flag = false;

        if (allErrorFlag) {

            if (errorCode != ERROR_OK) {
                flag = true;
            }

        } else {

            if (errorCode == ERROR_NOT_FOUND || errorCode == ERROR_UNAUTHORIZED || errorCode == ERROR_FORBIDDEN) {
                flag = true;
            }
        }

        return flag;
    }
}
