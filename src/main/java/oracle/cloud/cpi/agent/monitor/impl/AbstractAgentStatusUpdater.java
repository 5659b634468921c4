/*
 * Records incoming agent status messages in a shared in-memory monitoring store, prunes or deletes
 * them, and builds this agent's own status as compressed JSON. The store comes from the
 * AgentMonitoringDataHandlerFactory singleton. It is nested as group id to group holder to
 * instance id to agent holder, and each agent holds a deque of metric snapshots with the newest at
 * the head. updateAgentMetrics fills this tree, creating missing levels on demand;
 * purgeAgentMetrics drops snapshots by the age of their health timestamp, and deleteAgentMetrics
 * removes a whole group or one agent. constructAgentStatus does not use the store; it uses the
 * jsonString and customPropertiesJson fields as scratch buffers, which is why it is synchronized.
 */
package oracle.cloud.cpi.agent.monitor.impl;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import oracle.cloud.cpi.agent.monitor.MessageType;
import oracle.cloud.cpi.agent.monitor.inmemory.AgentDataHolder;
import oracle.cloud.cpi.agent.monitor.inmemory.AgentDataMetricsHolder;
import oracle.cloud.cpi.agent.monitor.inmemory.AgentGroupDataHolder;
import oracle.cloud.cpi.agent.monitor.inmemory.AgentMonitoringDataHandler;
import oracle.cloud.cpi.agent.monitor.inmemory.AgentMonitoringDataHandlerFactory;
import oracle.cloud.cpi.agent.monitor.message.AgentCustomProperties;
import oracle.cloud.cpi.agent.monitor.message.AgentPropertiesData;
import oracle.cloud.cpi.agent.monitor.util.CpiMonitoringUtils;
import oracle.cloud.cpi.common.util.CompressionUtil;

public abstract class AbstractAgentStatusUpdater {

	private static final Logger LOGGER = Logger.getLogger(AbstractAgentStatusUpdater.class.getName());

	/**
	 * Stamps the message with the receive time, overwriting any timestamp it carried, then files a
	 * new snapshot under its group and instance ids. Returns false without touching the store when
	 * the data is null or either id is null or empty, and true otherwise.
	 */
	public boolean updateAgentMetrics(AgentPropertiesData agentPropertiesData) {
		boolean isUpdated = false;
		if (agentPropertiesData == null) {
			return isUpdated;
		}
		agentPropertiesData.setTimestamp(System.currentTimeMillis());
		String agentGroupId = agentPropertiesData.getAgentGroupId();
		String agentInstanceId = agentPropertiesData.getAgentInstanceId();
		if (agentPropertiesData != null && isValid(agentGroupId) && isValid(agentInstanceId)) {
			// Group and agent holders are created the first time an id is seen, so the first
			// message from an agent builds both levels.
			AgentMonitoringDataHandler handler = AgentMonitoringDataHandlerFactory.getInstance()
					.getAgentMonitoringDataHandler();
			AgentGroupDataHolder agentGroupDataHolder = handler.getAgentGroupData(agentGroupId);
			if (agentGroupDataHolder == null) {
				agentGroupDataHolder = new AgentGroupDataHolder();
				handler.setAgentGroupData(agentGroupId, agentGroupDataHolder);
			}
			AgentDataHolder agentDataHolder = agentGroupDataHolder.getAgentDataHolder(agentInstanceId);
			if (agentDataHolder == null) {
				agentDataHolder = new AgentDataHolder();
				agentGroupDataHolder.setAgentDataHolder(agentInstanceId, agentDataHolder);
			}
			// The ids and HA flag are rewritten on every message, so the holder reflects the
			// latest report even if it was created earlier.
			agentDataHolder.setAgentInstanceId(agentInstanceId);
			agentDataHolder.setAgentGroupId(agentGroupId);
			agentDataHolder.setIsHAMonitoring(agentPropertiesData.getIsHAMonitoring());
			ConcurrentLinkedDeque<AgentDataMetricsHolder> agentDataMetrics = agentDataHolder.getAgentDataMetricsColl();
			// push adds at the head of the deque, so the first element is the most recent
			// snapshot.
			agentDataMetrics.push(getAgentDataMetricsHolder(agentPropertiesData));
			isUpdated = true;
		}
		return isUpdated;
	}

	/**
	 * Builds a snapshot from one message. The health timestamp is set only for HEALTH_MESSAGE, the
	 * error timestamp and text only for ERROR_MESSAGE, and any other type leaves all three unset.
	 * Missing custom properties are replaced by the map of a fresh AgentCustomProperties.
	 */
	private AgentDataMetricsHolder getAgentDataMetricsHolder(AgentPropertiesData agentPropertiesData) {
		AgentDataMetricsHolder agentDataMetricsHolder = new AgentDataMetricsHolder();
		agentDataMetricsHolder.setLatestMessageType(agentPropertiesData.getMessageType());
		agentDataMetricsHolder
				.setAgentCustomProperties(agentPropertiesData.getAgentCustomProperties() == null
						? new AgentCustomProperties().getCustomPropertiesMap()
						: agentPropertiesData.getAgentCustomProperties().getCustomPropertiesMap());

		if (agentPropertiesData.getMessageType() == MessageType.HEALTH_MESSAGE) {
			agentDataMetricsHolder.setLastHealthMessageReceivedByIcsAt(agentPropertiesData.getTimestamp());
		} else if (agentPropertiesData.getMessageType() == MessageType.ERROR_MESSAGE) {
			agentDataMetricsHolder.setLastErrorMessageReceivedByIcsAt(agentPropertiesData.getTimestamp());
			agentDataMetricsHolder.setErrorMessage(agentPropertiesData.getErrorMessage());
		}

		agentDataMetricsHolder.setAvailableSpace(agentPropertiesData.getAvailableSpace());
		return agentDataMetricsHolder;
	}

	boolean isValid(String value) {
		return value != null && !value.isEmpty();
	}

	/**
	 * Scans every agent of every group and removes snapshots whose last health timestamp is at
	 * least the configured purge interval old. Agent and group entries stay in place even when
	 * their deques become empty.
	 */
	public void purgeAgentMetrics() {
		LOGGER.log(Level.SEVERE, "Initiating purge of agent metrics");
		AgentMonitoringDataHandler handler = AgentMonitoringDataHandlerFactory.getInstance()
				.getAgentMonitoringDataHandler();
		Map<String, AgentGroupDataHolder> existingAgentGroupsData = handler.getAgentGroupsDataMap();
		for (String agentGroupId : existingAgentGroupsData.keySet()) {
			AgentGroupDataHolder agentGroupDataHolder = existingAgentGroupsData.get(agentGroupId);
			Map<String, AgentDataHolder> existingAgentsDataMap = agentGroupDataHolder.getAgentsDataMap();
			for (String agentInstanceId : existingAgentsDataMap.keySet()) {
				AgentDataHolder agentDataHolder = existingAgentsDataMap.get(agentInstanceId);
				ConcurrentLinkedDeque<AgentDataMetricsHolder> agentDataMetrics = agentDataHolder.getAgentDataMetricsColl();
				// The purge settings are read again for each snapshot tested rather than once per
				// scan.
				agentDataMetrics.removeIf(
						v -> validPurgeIntervalDifference(v.getLastHealthMessageReceivedByIcsAt().longValue()));
			}
		}
	}

	/**
	 * With isDefinition true, the id is taken as a group id and the whole group is dropped.
	 * Otherwise it is an agent instance id: its holder is looked up to find its group, and only
	 * that agent is removed from the group's map.
	 */
	public void deleteAgentMetrics(String agentUniqueId, boolean isDefinition) {
		AgentMonitoringDataHandler handler = AgentMonitoringDataHandlerFactory.getInstance()
				.getAgentMonitoringDataHandler();
		Map<String, AgentGroupDataHolder> agentGroupsDataMap = handler.getAgentGroupsDataMap();
		if (isDefinition) {
			removeFromMap(agentGroupsDataMap, agentUniqueId);
		} else {
			AgentDataHolder agentDataHolder = handler.getAgentData(agentUniqueId);
			AgentGroupDataHolder agentGroupDataHolder = agentGroupsDataMap.get(agentDataHolder.getAgentGroupId());
			Map<String, AgentDataHolder> agentsDataMap = agentGroupDataHolder.getAgentsDataMap();
			removeFromMap(agentsDataMap, agentUniqueId);
		}
	}

	/**
	 * PURGE_INTERVAL must parse as an int and PURGE_TIME_UNITS must name a TimeUnit constant such
	 * as HOURS, or the parse throws.
	 */
	private boolean validPurgeIntervalDifference(long existingTs) {

		return validPurgeIntervalDifference(existingTs,

				Integer.parseInt(CpiMonitoringUtils.getSchedulerProperty("PURGE_INTERVAL")),

				TimeUnit.valueOf((CpiMonitoringUtils.getSchedulerProperty("PURGE_TIME_UNITS"))));
	}

	/**
	 * True when the age is at or past the limit. With a limit of 60000 ms, a snapshot 60000 ms old
	 * is purged and one 59999 ms old is kept.
	 */
	private boolean validPurgeIntervalDifference(long existingTs, int purgeInterval, TimeUnit purgeIntervalUnit) {

		boolean isValid = false;
		long diffInTS = System.currentTimeMillis() - existingTs;
		long purgeInMillis = CpiMonitoringUtils.convertPurgeIntervalToMillis(purgeInterval, purgeIntervalUnit);
		if (diffInTS >= purgeInMillis)
			isValid = true;
		return isValid;

	}

	/**
	 * Removes the key if present and hands back the same map; callers ignore the result.
	 */
	private Map removeFromMap(Map map, String key) {
		map.remove(key);
		return map;
	}
	
	
    /**
     * jsonString and customPropertiesJson are per-instance scratch buffers reset at each
     * constructAgentStatus call; the two delimiter fields only supply the braces.
     */
    private static String jsonStarter = "{";
    private static String jsonEnder = "}";
    public String jsonString = "";
    private String customPropertiesJson = "";

    /**
     * Appends "key":"value" with the value escaped by Jackson's JsonStringEncoder, or "key":null.
     * Each element is followed by a comma that the caller must trim, and the key itself is not
     * escaped.
     */
    private void addJsonElement(String key, String value){
                if(value != null){
                    jsonString = jsonString.concat("\"" + key + "\"").concat(":").concat("\"" + new String(JsonStringEncoder.getInstance().quoteAsString(value)) + "\"");
                }else{
                                jsonString = jsonString.concat("\"" + key + "\"").concat(":").concat("null");
                }
                jsonString = jsonString.concat(",");
    }

    /**
     * Same as addJsonElement but writes into customPropertiesJson, so the nested object can be
     * closed separately.
     */
    private void addCustomPropertyElement(String key, String value){
                if(value != null){
                    customPropertiesJson = customPropertiesJson.concat("\"" + key + "\"").concat(":").concat("\"" + new String(JsonStringEncoder.getInstance().quoteAsString(value)) + "\"");
                }else{
                                customPropertiesJson = customPropertiesJson.concat("\"" + key + "\"").concat(":").concat("null");
                }
                customPropertiesJson = customPropertiesJson.concat(",");
    }
    
    
    /**
     * Builds a flat JSON object of this agent's current properties, with every non-null value as a
     * string and an optional nested agentCustomProperties.customPropertiesMap object, then returns
     * it compressed. Synchronized because the two buffer fields are shared between calls.
     */
    public synchronized String constructAgentStatus() {
    	
    	AgentPropertiesData agentPropsData  = new AgentPropertiesData(true);
    	jsonString = "";
        customPropertiesJson = "";

        jsonString = jsonString.concat(jsonStarter);
        
        addJsonElement("agentInstanceId", agentPropsData.getAgentInstanceId());
        addJsonElement("agentGroupId", agentPropsData.getAgentGroupId());
        // Timestamp and available space are emitted as quoted strings, not JSON numbers.
        addJsonElement("timestamp", String.valueOf(agentPropsData.getTimestamp()));
        addJsonElement("messageType", agentPropsData.getMessageType().toString());
        addJsonElement("agentUuid", agentPropsData.getAgentUuid());
        addJsonElement("errorMessage", agentPropsData.getErrorMessage());
        addJsonElement("availableSpace", agentPropsData.getAvailableSpace());
        
        if(agentPropsData.getAgentCustomProperties() != null) {
            customPropertiesJson = customPropertiesJson.concat(jsonStarter);
            Map<String, String> agentCustPropsMap = agentPropsData.getAgentCustomProperties().getCustomPropertiesMap();
            for(String mapKey : agentCustPropsMap.keySet()){
                addCustomPropertyElement(mapKey, agentCustPropsMap.get(mapKey));
            }
            
            // Trims the comma left by the last property; with an empty map nothing was added and
            // the result is {}.
            if(customPropertiesJson.endsWith(",")){
                customPropertiesJson = customPropertiesJson.substring(0, customPropertiesJson.length() - 1);
            }
            customPropertiesJson = customPropertiesJson.concat(jsonEnder);
            
            // This appends one more closing brace than needed; the substring below removes it, so
            // both branches end the same way.
            jsonString = jsonString.concat("\"agentCustomProperties\":" + "{" + "\"customPropertiesMap\":" + customPropertiesJson + "}" + "}");
        }
        // Without custom properties this drops the trailing comma after availableSpace. With them
        // it drops the extra brace, so ...{"k":"v"}}} becomes ...{"k":"v"}} and the final brace is
        // appended next.
        jsonString = jsonString.substring(0,jsonString.length() - 1);
        jsonString = jsonString.concat(jsonEnder);
        byte[] byteArray = jsonString.getBytes(StandardCharsets.UTF_8);
        
        try{
            byteArray = CompressionUtil.compress(byteArray);
            // ISO-8859-1 maps each byte to one char from 0 to 255, so the compressed bytes can be
            // recovered exactly by encoding the string with the same charset.
            jsonString = new String(byteArray, StandardCharsets.ISO_8859_1);
        }catch(Exception e){
        	LOGGER.log(Level.SEVERE, e.getMessage(), e);
        	e.printStackTrace();
        }
        return jsonString;
		
	}
}
