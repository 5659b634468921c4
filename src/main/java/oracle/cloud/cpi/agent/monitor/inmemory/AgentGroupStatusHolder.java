/*
 * Plain mutable status record for one agent group, stored in the handler's status map under the
 * group id: the group status, a map of per-agent statuses and two update flags that default to
 * false.
 */
package oracle.cloud.cpi.agent.monitor.inmemory;

import java.util.Map;

public class AgentGroupStatusHolder {

    /**
     * Null until set. The handler calls putAll on this map for every group when it gathers all
     * agent statuses, so it must be set before the holder is put into the handler's status map.
     */
    private Map<String, String> currentAgentStatusMap;
    private String currentStatus;
    private boolean updateGroupStatus;
    private boolean updateAgentsStatus;

    public AgentGroupStatusHolder() {
    }

    public Map<String, String> getCurrentAgentStatusMap() {

        return currentAgentStatusMap;
    }

    public void setCurrentAgentStatusMap(Map<String, String> currentAgentStatusMap) {

        this.currentAgentStatusMap = currentAgentStatusMap;
    }

    public String getCurrentStatus() {

        return currentStatus;
    }

    public void setCurrentStatus(String status) {

        this.currentStatus = status;
    }

    public boolean isUpdateGroupStatus() {

        return updateGroupStatus;
    }

    public void setUpdateGroupStatus(boolean updateGroupStatus) {

        this.updateGroupStatus = updateGroupStatus;
    }

    public boolean isUpdateAgentsStatus() {

        return updateAgentsStatus;
    }

    public void setUpdateAgentsStatus(boolean updateAgentsStatus) {

        this.updateAgentsStatus = updateAgentsStatus;
    }

}
