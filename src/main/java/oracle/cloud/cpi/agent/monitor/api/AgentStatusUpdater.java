package oracle.cloud.cpi.agent.monitor.api;

import oracle.cloud.cpi.agent.monitor.impl.AbstractAgentStatusUpdater;
import oracle.cloud.cpi.agent.monitor.message.AgentPropertiesData;
import oracle.cloud.cpi.agent.monitor.util.CpiMonitoringUtils;
import oracle.cloud.cpi.common.core.CpiMessage;

/**
 * Agent Monitor Status Updater.
 * This class is used to update Agent metrics.
 */

public class AgentStatusUpdater extends AbstractAgentStatusUpdater {
    /**
     * Updates agent metrics from the agent properties carried in a CpiMessage.
     * @param message
     * @return
     */
    @Deprecated
    public boolean updateAgentStatus(CpiMessage message) {
        // Extracts the agent properties from the message, then applies them the same way as the
        // overload below.
        return updateAgentMetrics(CpiMonitoringUtils.getAgentPropertiesFromMessage(message));
    }

    /**
     * @param agentPropertiesData
     * @return
     */
    public boolean updateAgentStatus(AgentPropertiesData agentPropertiesData) {
        return updateAgentMetrics(agentPropertiesData);
    }

    /**
     * Constructs the latest agent status.
     * @return AGENT STATUS
     */
    public String createAgentStatus() {
        return constructAgentStatus();

    }

    public void deleteAgentInstanceMetrics(String agentInstanceId){
        // false marks the id as an agent instance id.
        deleteAgentMetrics(agentInstanceId, false);

    }
    public void deleteAgentGroupMetrics(String agentGroupId){
        // true marks the id as an agent group id.
        deleteAgentMetrics(agentGroupId, true);
    }
}
