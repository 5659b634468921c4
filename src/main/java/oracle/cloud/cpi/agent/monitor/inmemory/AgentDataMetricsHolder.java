/*
 * Snapshot of one agent's state: error text, two nullable Long timestamps, the latest message
 * type, free-space text, agent custom properties and per-adapter records keyed by string.
 * Snapshots are queued in AgentDataHolder's deque. asMap flattens only the five scalar fields into
 * a string map and leaves both maps out.
 */
package oracle.cloud.cpi.agent.monitor.inmemory;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.cpi.agent.monitor.MessageType;

/**
 * This class holds agent data metrics in time period in memory
 */
public class AgentDataMetricsHolder {
    private String errorMessage;
    private Long lastHealthMessageReceivedByIcsAt;
    private Long lastErrorMessageReceivedByIcsAt;
    private MessageType latestMessageType;
    private String availableSpace;
    private Map<String, String> agentCustomProperties;
    /**
     * Null until setAgentAdaptersDataMap is called. The setter stores the caller's map and the
     * getter returns that same map, so changes made through either reference are shared.
     */
    private Map<String, AgentAdapterDataHolder> agentAdaptersDataMap;

    public Map<String, AgentAdapterDataHolder> getAgentAdaptersDataMap() {
        return agentAdaptersDataMap;
    }

    public void setAgentAdaptersDataMap(Map<String, AgentAdapterDataHolder> agentAdaptersDataMap) {
        this.agentAdaptersDataMap = agentAdaptersDataMap;
    }

    public Map<String, String> getAgentCustomProperties() {
        return agentCustomProperties;
    }

    public void setAgentCustomProperties(Map<String, String> agentCustomProperties) {
        this.agentCustomProperties = agentCustomProperties;
    }

    /**
     * Sets four fields; availableSpace and both maps stay null until their setters run.
     */
    public AgentDataMetricsHolder(String errorMessage, Long lastHealthMessageReceivedByIcsAt, Long lastErrorMessageReceivedByIcsAt, MessageType latestMessageType) {
        this.errorMessage = errorMessage;
        this.lastHealthMessageReceivedByIcsAt = lastHealthMessageReceivedByIcsAt;
        this.lastErrorMessageReceivedByIcsAt = lastErrorMessageReceivedByIcsAt;
        this.latestMessageType = latestMessageType;
    }

    public AgentDataMetricsHolder() { }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Long getLastHealthMessageReceivedByIcsAt() {
        return lastHealthMessageReceivedByIcsAt;
    }

    public void setLastHealthMessageReceivedByIcsAt(Long lastHealthMessageReceivedByIcsAt) {
        this.lastHealthMessageReceivedByIcsAt = lastHealthMessageReceivedByIcsAt;
    }

    public Long getLastErrorMessageReceivedByIcsAt() {
        return lastErrorMessageReceivedByIcsAt;
    }

    public void setLastErrorMessageReceivedByIcsAt(Long lastErrorMessageReceivedByIcsAt) {
        this.lastErrorMessageReceivedByIcsAt = lastErrorMessageReceivedByIcsAt;
    }

    public MessageType getLatestMessageType() {
        return latestMessageType;
    }

    public void setLatestMessageType(MessageType latestMessageType) {
        this.latestMessageType = latestMessageType;
    }

    public String getAvailableSpace() {
        return availableSpace;
    }

    public void setAvailableSpace(String availableSpace) {
        this.availableSpace = availableSpace;
    }

    /**
     * Builds a new HashMap on each call with five fixed keys. The Long and MessageType fields pass
     * through asString, so null becomes an empty string, while errorMessage and availableSpace are
     * stored as they are and may be null values. For example, a lastHealthMessageReceivedByIcsAt
     * of 42L gives "42", and a null latestMessageType gives "".
     */
    public Map<String, String> asMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("errorMessage", errorMessage);
        map.put("lastHealthMessageReceivedByIcsAt", asString(lastHealthMessageReceivedByIcsAt));
        map.put("lastErrorMessageReceivedByIcsAt", asString(lastErrorMessageReceivedByIcsAt));
        map.put("latestMessageType", asString(latestMessageType));
        map.put("availableSpace", availableSpace);
        return map;
    }

    /**
     * Returns an empty string for null and the toString form of anything else.
     */
    private String asString(Object object) {
        return object != null ? object.toString() : "";
    }
}
