/*
 * Runnable that, each time it runs, builds agent properties for the stored instance and group ids,
 * marks them as HA monitoring with the string "true", gets a status updater from the factory and
 * sends the update. Any Exception is logged at SEVERE with only its message rather than thrown, so
 * run does not pass it on to the thread that calls it.
 */
package oracle.cloud.cpi.agent.monitor;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.monitor.api.AgentStatusFactory;
import oracle.cloud.cpi.agent.monitor.api.AgentStatusUpdater;
import oracle.cloud.cpi.agent.monitor.message.AgentPropertiesData;

public class AgentMonitoringStatusUpdateService implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(AgentMonitoringStatusUpdateService.class.getName());
    private String agentInstanceID = null;
    private String agentGroupID = null;

    public AgentMonitoringStatusUpdateService(String agentInstanceID, String agentGroupID) {
        this.agentInstanceID = agentInstanceID;
        this.agentGroupID = agentGroupID;
    }

    @Override
    public void run() {

        try {
            AgentPropertiesData agentPropertiesData = new AgentPropertiesData(agentInstanceID, agentGroupID);
            agentPropertiesData.setIsHAMonitoring("true");

            // The factory is asked for an updater on every run, not once per service object.
            final AgentStatusUpdater agentStatusUpdater = AgentStatusFactory.getInstance().createAgentStatusUpdater();
            agentStatusUpdater.updateAgentStatus(agentPropertiesData);

        } catch (Exception e) {
            // The {0}, {1} and {2} placeholders are filled from the array in order.
            LOGGER.log(Level.SEVERE,
                       "Agent status update failed for Agent Instance ID {0}, Agent Group ID {1} due to : {2}",
                       new Object[] { agentInstanceID, agentGroupID, e.getMessage() });
        }
    }
}
