/*
 * Mutable in-memory record of one adapter's reported state: its name, the last error text, two
 * nullable Long timestamps, the latest message type and a map of custom string properties.
 * Instances are stored as the values of AgentDataMetricsHolder's adapter map, keyed by string. No
 * field is validated or synchronized, so callers supply any locking they need.
 */
package oracle.cloud.cpi.agent.monitor.inmemory;

import java.util.Map;

import oracle.cloud.cpi.agent.monitor.MessageType;

/**
 * This class holds adapter data in memory
 */
public class AgentAdapterDataHolder {

    private String adapterName;
    private String errorMessage;
    private Long lastHealthMessageReceivedByIcsAt;
    private Long lastErrorMessageReceivedByIcsAt;
    private MessageType latestMessageType;
    /**
     * Neither constructor sets this, so it stays null until setAdapterCustomProperties is called;
     * the getter hands back the stored map reference itself, not a copy.
     */
    private Map<String, String> adapterCustomProperties;

    public Map<String, String> getAdapterCustomProperties() {
        return adapterCustomProperties;
    }

    public void setAdapterCustomProperties(Map<String, String> adapterCustomProperties) {
        this.adapterCustomProperties = adapterCustomProperties;
    }

    /**
     * Sets every field except the custom properties. Null is accepted for each argument, since the
     * timestamps are boxed Longs rather than primitives.
     */
    public AgentAdapterDataHolder(String adapterName, String errorMessage, Long lastHealthMessageReceivedByIcsAt, Long lastErrorMessageReceivedByIcsAt, MessageType latestMessageType) {
        this.adapterName = adapterName;
        this.errorMessage = errorMessage;
        this.lastHealthMessageReceivedByIcsAt = lastHealthMessageReceivedByIcsAt;
        this.lastErrorMessageReceivedByIcsAt = lastErrorMessageReceivedByIcsAt;
        this.latestMessageType = latestMessageType;
    }

    /**
     * Leaves every field null, for callers that fill the record through its setters.
     */
    public AgentAdapterDataHolder() { }

    public String getAdapterName() {
        return adapterName;
    }

    public void setAdapterName(String adapterName) {
        this.adapterName = adapterName;
    }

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
}
