/*
 * Polls the monitoring message channel once per run and feeds any message it receives into the
 * in-memory agent status. Each run asks the shared consumer factory for a consumer on
 * CPI_MONITORING_CHANNEL, receives at most one message, and hands a non-null message to the
 * AgentStatusUpdater given at construction. Any failure along the way is logged, the factory's
 * consumer is destroyed, and the run ends without rethrowing.
 */
package oracle.cloud.cpi.agent.monitor.task;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.monitor.AgentMonitoringMessageConsumer;
import oracle.cloud.cpi.agent.monitor.AgentMonitoringMessageConsumerFactory;
import oracle.cloud.cpi.agent.monitor.api.AgentStatusUpdater;
import oracle.cloud.cpi.agent.monitor.tester.DataPrinter;
import oracle.cloud.cpi.agent.monitor.util.CpiMonitoringUtils;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;

/**
 * It defines the schedule task in AgentMonitoringListener which is basically listening to the monitoring messages
 * queue. Once any message is consumed, this task updates in memory AgentMetrics object.
 * 
 * 
 */
public class AgentMonitorMessageConsumeTask implements Runnable {
    private final static Logger LOGGER = Logger.getLogger(AgentMonitorMessageConsumeTask.class.getName());
    private AgentStatusUpdater agentStatusUpdater;

    /**
     * Constructor for AgentMonitorMessageConsumeTask
     * 
     * @param agentMonitorMsgStatusUpdater
     */
    public AgentMonitorMessageConsumeTask(final AgentStatusUpdater agentMonitorMsgStatusUpdater) {
        // The updater is kept for the task's lifetime and used on every run that receives a
        // message.
        this.agentStatusUpdater = agentMonitorMsgStatusUpdater;
    }

    @Override
    public void run() {
        DataPrinter.printTimestamp("AgentMonitorScheduler Consumer Instance");
        DataPrinter.print("Checking for monitoring message");

        final AgentMonitoringMessageConsumerFactory agentMonitoringMessageConsumerFactory = AgentMonitoringMessageConsumerFactory.INSTANCE;
        AgentMonitoringMessageConsumer agentMonitoringMessageConsumer = null;

        try {

            agentMonitoringMessageConsumer = agentMonitoringMessageConsumerFactory
                    .createAgentMonitoringMessageConsumer("CPI_MONITORING_CHANNEL");

            // A null result means nothing was waiting; it is handled by the else branch below
            // rather than treated as an error.
            final CpiMessage message = agentMonitoringMessageConsumer.receiveAgentMonitoringMessage();
            DataPrinter.printAgentMonitoringCpiMessage(message, "After Consuming");

            if (message != null) {
                DataPrinter.print("Message received from Agent with id = " + message.getId());
                // The boolean from the updater is only printed, so a false result neither stops
                // nor retries the task.
                boolean status = agentStatusUpdater.updateAgentStatus(message);
                DataPrinter.print("In-memory object updated : " + status);
            } else {
                DataPrinter.print("No Message Found! Message is " + message);
            }
        } catch (Exception ce) {

            LOGGER.log(Level.SEVERE, "Unable to consume agent monitoring message due to {0}", ce.getMessage());
            LOGGER.log(Level.FINEST, ce.getMessage(), CpiMonitoringUtils.getStackTrace(ce));

            // Catching Exception keeps a scheduled run from ending in an exception, and a failure
            // while destroying the consumer is itself logged at FINER and swallowed.
            try {
                // Destroying the monitoring message consumer
                agentMonitoringMessageConsumerFactory.destroyAgentMonitoringMessageConsumer();
            } catch (CpiException e) {
                LOGGER.log(Level.FINER, e.getMessage(), e);
            }
        }
    }
}
