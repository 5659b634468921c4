/*
 * In-memory record of one agent: its three identifiers, a string HA-monitoring value and a deque
 * of AgentDataMetricsHolder snapshots. AgentGroupDataHolder maps agent instance ids to these
 * records, and the handler flattens them across all groups.
 */
package oracle.cloud.cpi.agent.monitor.inmemory;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * This class holds agent data in memory
 */
public class AgentDataHolder {

    private String agentUuid;
    private String agentInstanceId;
    private String agentGroupId;
    private String isHAMonitoring;
    /**
     * Created at declaration so both constructors start with an empty, non-null deque. With no
     * setter, callers add and remove snapshots through the getter on this one concurrent deque.
     */
    private ConcurrentLinkedDeque<AgentDataMetricsHolder> agentDataMetricsColl = new ConcurrentLinkedDeque<AgentDataMetricsHolder>();

    public AgentDataHolder(String agentUuid, String agentInstanceId, String agentGroupId) {
        this.agentUuid = agentUuid;
        this.agentInstanceId = agentInstanceId;
        this.agentGroupId = agentGroupId;
    }

    /**
     * Leaves all three ids and the HA value null.
     */
    public AgentDataHolder(){}

    public String getAgentUuid() {
        return agentUuid;
    }

    public void setAgentUuid(String agentUuid) {
        this.agentUuid = agentUuid;
    }

    public String getAgentInstanceId() {
        return agentInstanceId;
    }

    public void setAgentInstanceId(String agentInstanceId) {
        this.agentInstanceId = agentInstanceId;
    }

    public String getAgentGroupId() {
        return agentGroupId;
    }

    public void setAgentGroupId(String agentGroupId) {
        this.agentGroupId = agentGroupId;
    }

    public ConcurrentLinkedDeque<AgentDataMetricsHolder> getAgentDataMetricsColl() {
        return this.agentDataMetricsColl;
    }

    public String getIsHAMonitoring() {
        return this.isHAMonitoring;
    }

    public void setIsHAMonitoring(String isHAMonitoring) {
        this.isHAMonitoring = isHAMonitoring;
    }

}
