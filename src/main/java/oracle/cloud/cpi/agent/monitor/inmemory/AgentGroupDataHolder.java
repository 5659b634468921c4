/*
 * Concurrent map from agent instance id to AgentDataHolder for one group; the handler keeps one
 * such holder per group id.
 */
package oracle.cloud.cpi.agent.monitor.inmemory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class holds agent group data in memory
 */
public class AgentGroupDataHolder {

    private Map<String, AgentDataHolder> agentsDataMap;

    public AgentGroupDataHolder() {
        this.agentsDataMap = new ConcurrentHashMap<String, AgentDataHolder>();
    }

    public Map<String, AgentDataHolder> getAgentsDataMap() {
        return agentsDataMap;
    }

    public AgentDataHolder getAgentDataHolder(String agentInstanceId) {
        return agentsDataMap.get(agentInstanceId);
    }

    public void setAgentDataHolder(String agentInstanceId, AgentDataHolder agentDataHolder) {
        // putIfAbsent keeps the first holder stored for an id and ignores later ones; the
        // concurrent map rejects null keys and values.
        agentsDataMap.putIfAbsent(agentInstanceId, agentDataHolder);
    }
}
