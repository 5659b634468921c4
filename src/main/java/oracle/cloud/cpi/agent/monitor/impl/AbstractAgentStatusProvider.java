/*
 * Turns the in-memory metrics kept by the shared AgentMonitoringDataHandler into
 * AgentStatusDataObject results. Each agent's status is taken from the head entry of its metrics
 * collection: ACTIVE when that entry's last health message is no older than the health-check
 * timeout, INACTIVE when it is older or when there is no entry. The no-argument getAgentMetrics
 * also records per-instance and per-group status changes in the handler's group-status map,
 * raising update flags on the group holders. Group status lookups read that map straight from the
 * handler.
 */
package oracle.cloud.cpi.agent.monitor.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.monitor.inmemory.AgentDataHolder;
import oracle.cloud.cpi.agent.monitor.inmemory.AgentDataMetricsHolder;
import oracle.cloud.cpi.agent.monitor.inmemory.AgentGroupStatusHolder;
import oracle.cloud.cpi.agent.monitor.inmemory.AgentMonitoringDataHandler;
import oracle.cloud.cpi.agent.monitor.inmemory.AgentMonitoringDataHandlerFactory;
import oracle.cloud.cpi.agent.monitor.tester.DataPrinter;

/**
 * Agent Monitoring Status Provider abstract class.
 * This class provides consolidated Agent metrics for agent group monitoring.
 */

public abstract class AbstractAgentStatusProvider {
    private static final Logger LOGGER = Logger.getLogger(AbstractAgentStatusProvider.class.getName());
    /**
     * This method is used to fetch all the Agent Instance's status present in a collection.
     * It also updates the in-memory object that tracks the changes in status for Agent Groups
     * @return
     */
    @Deprecated
    public Map<String, AgentStatusDataObject> getAgentMetrics() {
        Map<String, AgentStatusDataObject> agentMetrics = new HashMap<String, AgentStatusDataObject>();
        AgentMonitoringDataHandler handler = AgentMonitoringDataHandlerFactory.getInstance().getAgentMonitoringDataHandler();
        Map<String, AgentDataHolder> allAgentsDataMap = handler.getAllAgentsDataInHandler();
        Map<String, AgentGroupStatusHolder> currentStatusMap = handler.getCurrentAgentGroupStatusMap();
        Map<String, AgentGroupStatusHolder> statusMapToUpdate = new HashMap<>();
        for (String agentInstanceId : allAgentsDataMap.keySet()) {

            AgentDataHolder agentDataHolder = allAgentsDataMap.get(agentInstanceId);

            // Agents whose metrics collection is null are left out of the result; an empty
            // collection still yields an entry, with status INACTIVE because there is no head
            // entry.
            if(agentDataHolder.getAgentDataMetricsColl() != null) {

                // Uses the default 45-second timeout, since no timeout is passed here.
                AgentStatusDataObject agentStatusDataObject = constructAgentStatusDataObjectToProvideMetrics(agentDataHolder);

                agentMetrics.put(agentInstanceId,agentStatusDataObject);

                //Logic for tracking {agentGroup, new status combination} update needed
                String newAgentStatus = agentStatusDataObject.getCpiAgentHealthStatus();
                String newAgentGroupStatus = null;
                String currentAgentGroup = agentDataHolder.getAgentGroupId();
                String currentAgentGroupStatus = null;
                AgentGroupStatusHolder agsHolder = currentStatusMap.get(currentAgentGroup);
                // A group seen for the first time gets a fresh holder, leaving
                // currentAgentGroupStatus null so that a group update is flagged below.
                if(agsHolder == null) {
                    DataPrinter.print("In-Memory object does not have status for agentGroup " + currentAgentGroup);
                    agsHolder = new AgentGroupStatusHolder();
                } else {
                    currentAgentGroupStatus = agsHolder.getCurrentStatus();
                }
                Map<String, String> currentAgentStatusMap = agsHolder.getCurrentAgentStatusMap();
                if(currentAgentStatusMap == null) {
                    currentAgentStatusMap = new HashMap<>();
                    DataPrinter.print("In-Memory object does not have agent details for agentGroup " + currentAgentGroup);
                }
                String currentAgentStatus = currentAgentStatusMap.get(agentInstanceId);
                // Only a changed or first-seen instance status, compared ignoring case, marks the
                // holder for an agent update; an unchanged status skips all group tracking for
                // this agent, though its metrics are already in the result.
                if(currentAgentStatus == null || (currentAgentStatus != null && !currentAgentStatus.equalsIgnoreCase(newAgentStatus)) ) {
                    currentAgentStatusMap.put(agentInstanceId, newAgentStatus);
                    agsHolder.setUpdateAgentsStatus(true);
                }
                else {
                    //current and updated agent status is the same.
                    continue;
                }
                agsHolder.setCurrentAgentStatusMap(currentAgentStatusMap);

                // The group is ACTIVE if any of its recorded instances is exactly "ACTIVE",
                // otherwise its status becomes null; for example, instances a=ACTIVE and
                // b=INACTIVE give ACTIVE, and b alone gives null.
                if(currentAgentStatusMap.containsValue("ACTIVE")) {
                    newAgentGroupStatus = "ACTIVE";
                }
                agsHolder.setCurrentStatus(newAgentGroupStatus);

                // equalsIgnoreCase(null) is false, so a move from ACTIVE to null flags a group
                // update, and a null current status flags one every time.
                if(currentAgentGroupStatus == null || (currentAgentGroupStatus != null && !currentAgentGroupStatus.equalsIgnoreCase(newAgentGroupStatus)) ) {
                    agsHolder.setUpdateGroupStatus(true);
                }
                DataPrinter.print("currentAgentGroupStatus: " + currentAgentGroupStatus + " newAgentGroupStatus: " + newAgentGroupStatus
                + " currentAgentStatus: " + currentAgentStatus + " newAgentStatus: " + newAgentStatus);
                // Stores the holder back so that groups created in this pass are kept; the whole
                // map is written to the handler after the loop.
                currentStatusMap.put(currentAgentGroup, agsHolder);
                statusMapToUpdate.put(currentAgentGroup, agsHolder);
            }
        }
        handler.setCurrentAgentGroupStatusMap(currentStatusMap);
        return agentMetrics;
    }

  /**
   * This method is used to fetch the status of the given Agent Instance, keyed by its instance id.
   * The map is empty if no metrics have been collected for the agent.
   * @return
   */
  public Map<String, AgentStatusDataObject> getAgentMetrics(String agentGroupId,
                                                            String agentInstanceId,
                                                            int timeout) {

    Map<String, AgentStatusDataObject> agentMetrics = new HashMap<String, AgentStatusDataObject>();

    AgentMonitoringDataHandler handler = AgentMonitoringDataHandlerFactory.getInstance().getAgentMonitoringDataHandler();

    AgentDataHolder agentDataHolder = handler.getAgentData(agentGroupId, agentInstanceId);

    // Metrics are built only when the handler holds a non-empty collection for this group and
    // instance pair, so callers get an empty map otherwise.
    if(agentDataHolder != null && agentDataHolder.getAgentDataMetricsColl() != null && !agentDataHolder.getAgentDataMetricsColl().isEmpty()) {
      LOGGER.log(Level.SEVERE, "Current size of agent metrics collection: {0} {1}: {2}", new Object[]{ agentGroupId, agentInstanceId, agentDataHolder.getAgentDataMetricsColl().size()});
      // Passes the caller's timeout, in seconds, through to the age check.
      AgentStatusDataObject agentStatusDataObject = constructAgentStatusDataObjectToProvideMetrics(agentDataHolder, timeout);
      agentMetrics.put(agentInstanceId,agentStatusDataObject);
    }
    return agentMetrics;
  }

     /* Retrieves the current status of all agent groups */
   public Map<String, String> getAgentDefinitionMetrics(){

       AgentMonitoringDataHandler handler = AgentMonitoringDataHandlerFactory.getInstance().getAgentMonitoringDataHandler();
       return handler.getAllAgentGroupsCurrentStatusInHandler();
   }


  /**
   * Example: a timeout of 30 gives 30000 ms, and a last message 40000 ms old returns true, meaning
   * INACTIVE. A zero or negative timeout falls back to 45000 ms.
   */
  private boolean checkMissingIntervals(AgentDataHolder agentDataHolder, int timeout) {
    // If the last agent status was received longer ago than the health check timeout,
    // then the status is deemed to be inactive
    Long latestIcsTimestamp = getLatestTimestampForThisAgent(agentDataHolder);
    Long presentIcsTimestamp = System.currentTimeMillis();
    Long differenceInTimestamp = presentIcsTimestamp - latestIcsTimestamp;

    // default health check timeout will be used if the property configured at agent level is not set.
    int healthCheckTimeout = 45000;

    if (timeout > 0) {
      healthCheckTimeout = timeout * 1000;
    }

    if(differenceInTimestamp > healthCheckTimeout) {

      return true;
    }
    else {
      return false;
    }
  }
  /**
   * Reads the head entry via peek without removing it; with no head entry it returns the current
   * time, so the age is about zero and the agent does not count as timed out.
   */
  private Long getLatestTimestampForThisAgent(AgentDataHolder agentDataHolder) {
    /*
      Uses the timestamp of the head of the collection.
     */

    AgentDataMetricsHolder metricsHolder = agentDataHolder.getAgentDataMetricsColl().peek();
    return (metricsHolder != null ) ?
            metricsHolder.getLastHealthMessageReceivedByIcsAt() : System.currentTimeMillis();
  }
  /**
   * Copies the ids and HA flag from the holder, and the error message, available memory and custom
   * properties from the head entry, then sets ACTIVE or INACTIVE from that entry's age; with no
   * head entry the status is INACTIVE and those metric fields stay unset.
   */
  private AgentStatusDataObject constructAgentStatusDataObjectToProvideMetrics(AgentDataHolder agentDataHolder, int timeout){
    AgentStatusDataObject agentStatusDataObject = new AgentStatusDataObject();
    String newAgentStatus =  null;
    String currentAgentGroup = agentDataHolder.getAgentGroupId();

    agentStatusDataObject.setCpiAgentInstanceId(agentDataHolder.getAgentInstanceId());
    agentStatusDataObject.setCpiAgentGroupId(currentAgentGroup);
    agentStatusDataObject.setIsHAMonitoring(agentDataHolder.getIsHAMonitoring());
    AgentDataMetricsHolder agentDataMetricsEntry = agentDataHolder.getAgentDataMetricsColl().peek();
    if (agentDataMetricsEntry != null) {

      agentStatusDataObject.setCpiAgentErrorMessage(agentDataMetricsEntry.getErrorMessage());
      agentStatusDataObject.setCpiAgentAvailableMemory(agentDataMetricsEntry.getAvailableSpace());
      agentStatusDataObject.setCustomProperties(agentDataMetricsEntry.getAgentCustomProperties());

      if (checkMissingIntervals(agentDataHolder, timeout)) {
        newAgentStatus = "INACTIVE";
      } else {
        newAgentStatus = "ACTIVE";
      }
    }
    else {
      newAgentStatus = "INACTIVE";
    }

    agentStatusDataObject.setCpiAgentHealthStatus(newAgentStatus);

    return agentStatusDataObject;
  }
  /**
   * A timeout of 0 makes checkMissingIntervals use its 45000 ms default.
   */
  private AgentStatusDataObject constructAgentStatusDataObjectToProvideMetrics(AgentDataHolder agentDataHolder) {
    return constructAgentStatusDataObjectToProvideMetrics(agentDataHolder, 0);
 }
}
