package oracle.cloud.cpi.agent.monitor.inmemory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.monitor.MonitoringSchedulerFactory;

/**
 * This class is a singleton instance responsible for holding agent and agent group data in memory
 * and for registering/extracting agent/adapter data to/from runtime memory.
 */
public class AgentMonitoringDataHandler {

    private static final Logger LOGGER = Logger.getLogger(AgentMonitoringDataHandler.class.getName());

    // Instance variables
    private static AgentMonitoringDataHandler ourInstance;
    /**
     * Starts as a ConcurrentHashMap, but setAgentGroupsDataMap can replace it with any Map.
     */
    private Map<String, AgentGroupDataHolder> agentGroupsDataMap;
    /**
     * Starts as a ConcurrentHashMap, but setCurrentAgentGroupStatusMap can replace it with any
     * Map.
     */
    private Map<String, AgentGroupStatusHolder> currentAgentGroupStatusMap;

    /**
     * private Constructor.
     */
    private AgentMonitoringDataHandler() {
        this.agentGroupsDataMap = new ConcurrentHashMap<String, AgentGroupDataHolder>();
        this.currentAgentGroupStatusMap = new ConcurrentHashMap<String, AgentGroupStatusHolder>();
    }

    /**
     * Static getInstance method.
     * Return an instance of the AgentMonitoringDataHandler and set up the message scheduler and the purge of
     * in-memory data.
     *
     * @return AgentMonitoringDataHandler the singleton instance
     */
    public static synchronized AgentMonitoringDataHandler getInstance() {
        // Synchronization ensures that concurrent first calls create only one instance.
        if (ourInstance == null) {
            ourInstance = new AgentMonitoringDataHandler();
            LOGGER.log(Level.FINER, "Created new AgentMonitoringDataHandler instance {0}", ourInstance);
        }

        //Initialize the message scheduler details
        MonitoringSchedulerFactory.getInstance().getAgentMonitoringMessageScheduler().initSchedulerDetails();
        //Schedule the purge of in-memory data
        MonitoringSchedulerFactory.getInstance().getAgentMonitoringMessageScheduler().schedulePurgeInMemoryObjectData();
        LOGGER.log(Level.FINER, "AgentMonitoringDataHandler instance {0} is available", ourInstance);
        return ourInstance;
    }

    /**
     * Getter for instance variable
     *
     * @return of agentGroupsDataMap instance variable
     */
    public Map<String, AgentGroupDataHolder> getAgentGroupsDataMap() {
        return agentGroupsDataMap;
    }

    /**
     * Setter for instance variable
     */
    public void setAgentGroupsDataMap(Map<String, AgentGroupDataHolder> agentGroupsDataMap) {
        this.agentGroupsDataMap = agentGroupsDataMap;
    }

    /**
     * Getter for instance variable
     *
     * @return of currentAgentGroupStatusMap instance variable
     */
    public Map<String, AgentGroupStatusHolder> getCurrentAgentGroupStatusMap() {
        return currentAgentGroupStatusMap;
    }

    /**
     * Setter for instance variable
     */
    public void setCurrentAgentGroupStatusMap(Map<String, AgentGroupStatusHolder> currentAgentGroupStatusMap) {

        this.currentAgentGroupStatusMap = currentAgentGroupStatusMap;
    }

    /**
     * AgentGroupData getter - returns agent group data holder
     *
     * @param agentGroupId agent group id.
     * @return Agent  Group data holder
     */
    public AgentGroupDataHolder getAgentGroupData(String agentGroupId) {
        // Returns null for an unknown group. A null id throws NullPointerException while the map
        // is a ConcurrentHashMap.
        return agentGroupsDataMap.get(agentGroupId);
    }

    /**
     * AgentGroupData setter - set agent group data holder
     *
     * @param agentGroupId         agent group id.
     * @param agentGroupDataHolder agent group  instance to be set
     */
    public void setAgentGroupData(String agentGroupId, AgentGroupDataHolder agentGroupDataHolder) {
        // An existing holder for the id is kept, and the new one is dropped.
        agentGroupsDataMap.putIfAbsent(agentGroupId, agentGroupDataHolder);
    }

    /**
     * Agent Data Getter
     *
     * @param agentGroupId agent group Id
     * @param agentId      agent id
     * @return Agent Data if any, otherwise null
     */
    public AgentDataHolder getAgentData(String agentGroupId, String agentId) {
        // Returns null if either the group or the agent within it is unknown.
        AgentGroupDataHolder agentGroupDataHolder = getAgentGroupData(agentGroupId);
        AgentDataHolder agentDataHolder = null;
        if (agentGroupDataHolder != null) {
            agentDataHolder = agentGroupDataHolder.getAgentsDataMap().get(agentId);
        }
        return agentDataHolder;
    }

    /**
     * Agent Data Getter
     *
     * @param agentId mandatory agent id
     * @return Agent Data if any, otherwise null
     */
    public AgentDataHolder getAgentData(String agentId) {

        /* Look up the agent across all agent groups */
        Map<String, AgentDataHolder> allAgentsDataInHandler = getAllAgentsDataInHandler();
        AgentDataHolder agentDataHolder = null;
        if (allAgentsDataInHandler.containsKey(agentId)) {
            agentDataHolder = allAgentsDataInHandler.get(agentId);
        }
        return agentDataHolder;
    }

    /**
     * Getter for all agents in In-Memory data handler, used to bring all agents details
     *
     * @return Map with key as agent id and value as agent data objects
     */
    public Map<String, AgentDataHolder> getAllAgentsDataInHandler() {

        // Returns a new HashMap, but the holders in it are the shared live objects. Iterating a
        // ConcurrentHashMap is weakly consistent, so changes made during the loop may or may not
        // appear.
        Map<String, AgentDataHolder> allAgentsMap = new HashMap<String, AgentDataHolder>();
        for (Map.Entry<String, AgentGroupDataHolder> agentGroupEntry : this.agentGroupsDataMap.entrySet()) {
            AgentGroupDataHolder agentGroupDataHolder = agentGroupEntry.getValue();
            for (Map.Entry<String, AgentDataHolder> agentEntry : agentGroupDataHolder.getAgentsDataMap().entrySet()) {
                // Ids are merged across groups. If agent "a1" is in both g1 and g2, only one entry
                // survives: the one from whichever group is iterated last, and that order is
                // unspecified.
                allAgentsMap.put(agentEntry.getKey(), agentEntry.getValue());
            }
        }

        return allAgentsMap;
    }

    /**
     * Getter for current status of all agents in In-Memory data holder
     *
     * @return Map with key as agent id and value as agent status
     */
    public Map<String, String> getAllAgentsCurrentStatusInHandler() {

        // Merges the same way as getAllAgentsDataInHandler: for a duplicate agent id, the later
        // group wins. A group whose agent status map was never set makes putAll throw
        // NullPointerException.
        Map<String, String> allAgentsMap = new HashMap<String, String>();
        for (Map.Entry<String, AgentGroupStatusHolder> agentGroupEntry : this.currentAgentGroupStatusMap.entrySet()) {
            AgentGroupStatusHolder agentGroupStatusHolder = agentGroupEntry.getValue();
            allAgentsMap.putAll(agentGroupStatusHolder.getCurrentAgentStatusMap());
        }
        return allAgentsMap;
    }

    /**
     * Getter for current status of all agent groups from In-Memory data holder
     *
     * @return Map with key as agent group id and value as agent group status
     */
    public Map<String, String> getAllAgentGroupsCurrentStatusInHandler() {

        Map<String, String> allAgentGroupsMap = new HashMap<String, String>();
        for (Map.Entry<String, AgentGroupStatusHolder> agentGroupEntry : this.currentAgentGroupStatusMap.entrySet()) {
            AgentGroupStatusHolder agentGroupStatusHolder = agentGroupEntry.getValue();
            // The value is null for a group whose current status was never set. HashMap accepts
            // null values.
            allAgentGroupsMap.put(agentGroupEntry.getKey(), agentGroupStatusHolder.getCurrentStatus());
        }
        return allAgentGroupsMap;
    }

}
