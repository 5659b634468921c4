/*
 * Holds one agent's reported status as plain strings plus a map of custom properties, and flattens
 * the core fields into a string map for key-value output.
 */
package oracle.cloud.cpi.agent.monitor.impl;

import java.util.HashMap;
import java.util.Map;

public class AgentStatusDataObject {

	private String cpiAgentInstanceId;
	private String cpiAgentGroupId;
	private String cpiAgentHealthStatus;
	private String cpiAgentErrorMessage;
	private String cpiAgentAvailableMemory;
	private String isHAMonitoring;
	private Map<String,String> customProperties;
		
	public Map<String, String> getCustomProperties() {
		return customProperties;
	}

	/**
	 * Stores the given map reference as is, so later changes by the caller show through here.
	 */
	public void setCustomProperties(Map<String, String> customProperties) {
		this.customProperties = customProperties;
	}

	public String getCpiAgentInstanceId() {
		return cpiAgentInstanceId;
	}

	public void setCpiAgentInstanceId(String cpiAgentInstanceId) {
		this.cpiAgentInstanceId = cpiAgentInstanceId;
	}

	public String getCpiAgentGroupId() {
		return cpiAgentGroupId;
	}

	public void setCpiAgentGroupId(String cpiAgentGroupId) {
		this.cpiAgentGroupId = cpiAgentGroupId;
	}

	public String getCpiAgentHealthStatus() {
		return cpiAgentHealthStatus;
	}

	public void setCpiAgentHealthStatus(String cpiAgentHealthStatus) {
		this.cpiAgentHealthStatus = cpiAgentHealthStatus;
	}

	public String getCpiAgentErrorMessage() {
		return cpiAgentErrorMessage;
	}

	public void setCpiAgentErrorMessage(String cpiAgentErrorMessage) {
		this.cpiAgentErrorMessage = cpiAgentErrorMessage;
	}

	public String getCpiAgentAvailableMemory() {
		return cpiAgentAvailableMemory;
	}

	public void setCpiAgentAvailableMemory(String cpiAgentAvailableMemory) {
		this.cpiAgentAvailableMemory = cpiAgentAvailableMemory;
	}

	/**
	 * Returns a new HashMap with five entries keyed agentInstanceId, agentGroupId, errorMessage,
	 * availableSpace and healthStatus. Unset fields map to null, and isHAMonitoring and
	 * customProperties are left out.
	 */
	public Map<String,String> asMap() {
		Map<String,String> map = new HashMap<>();
		map.put("agentInstanceId", cpiAgentInstanceId);
		map.put("agentGroupId", cpiAgentGroupId);
		map.put("errorMessage", cpiAgentErrorMessage);
		// The available-memory field is exported under the availableSpace key.
		map.put("availableSpace", cpiAgentAvailableMemory);
		map.put("healthStatus", cpiAgentHealthStatus);
		return map;
		
	}

	public String getIsHAMonitoring() {
		return isHAMonitoring;
	}

	public void setIsHAMonitoring(String isHAMonitoring) {
		this.isHAMonitoring = isHAMonitoring;
	}
}
