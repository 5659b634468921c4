package oracle.cloud.cpi.agent.monitor.message;

import java.io.Serializable;
import java.util.Properties;

import oracle.cloud.cpi.agent.monitor.MessageType;
import oracle.cloud.cpi.agent.monitor.util.CpiMonitoringUtils;
import oracle.cloud.cpi.agent.util.CpiConfigEnum;

/**
 * It contains properties related to Agent that are part of the monitoring message.
 * 
 * 
 */
public class AgentPropertiesData implements Serializable {

    private static final long serialVersionUID = 7732445733429010073L;

    // Messaging timestamp
    private Long timestamp;

    // Agent instance id
    private String agentInstanceId;

    // Agent group id (read from the "namespace" property)
    private String agentGroupId;

    // Agent uuid
    private String agentUuid;

    // Message Type, e.g. HEALTH_MESSAGE
    private MessageType messageType;

    // Custom fields to be sent in monitoring message
    private AgentCustomProperties agentCustomProperties;

    // Reports if there is an HAMonitoring required or not
    private String isHAMonitoring;

    /**
     * errorMessage and availableSpace are set by the default setup; availableSpace has no setter.
     */
    private String errorMessage;
    private String availableSpace;

    /**
     * Instantiates a new agent data for connectivity agent.
     */
    public AgentPropertiesData(boolean isConnectivityAgent) {
        super();
        setDefaultProperties(true);
    }

    /**
     * Instantiates a new agent data.
     */
    public AgentPropertiesData() {
        super();
        setDefaultProperties(false);
    }

    /**
     * Instantiates a new agent properties.
     * 
     * @param agentInstanceId
     *            the agent instance id
     * @param agentGroupId
     *            the agent group id
     */
    public AgentPropertiesData(String agentInstanceId, String agentGroupId) {
        // Skips setDefaultProperties, so availableSpace and agentUuid stay null. Custom properties
        // get a new empty object, not the shared factory instance.
        super();
        this.agentGroupId = agentGroupId;
        this.agentInstanceId = agentInstanceId;
        this.timestamp = System.currentTimeMillis();
        this.messageType = MessageType.HEALTH_MESSAGE;
        this.agentCustomProperties = new AgentCustomProperties();

    }

    /**
     * @return the isHAMonitoring
     */
    public String getIsHAMonitoring() {
        return isHAMonitoring;
    }

    /**
     * @param isHAMonitoring
     *            the isHAMonitoring to set
     */
    public void setIsHAMonitoring(String isHAMonitoring) {
        this.isHAMonitoring = isHAMonitoring;
    }

    /**
     * Gets the timestamp.
     * 
     * @return the timestamp
     */
    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the timestamp.
     * 
     * @param timestamp
     *            the new timestamp
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * This method returns the MessageType
     * 
     * @return messageType
     */
    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * Sets the message Type
     * 
     * @param messageType
     */
    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    /**
     * This method returns custom fields to be sent in monitoring message
     * 
     * @return agentCustomProperties
     */
    public AgentCustomProperties getAgentCustomProperties() {

        // Used only while nothing is set; setting null later makes the next get fall back to the
        // process-wide shared instance again.
        if (null == agentCustomProperties) {
            // assign agent custom properties
            agentCustomProperties = AgentCustomPropertiesFactory.getInstance().getAgentCustomProperties();
        }

        return agentCustomProperties;
    }

    /**
     * Sets Agent Custom Properties (Custom fields to be sent in monitoring message)
     * 
     * @param agentCustomProperties
     *            the agent custom properties
     */
    public void setAgentCustomProperties(AgentCustomProperties agentCustomProperties) {
        this.agentCustomProperties = agentCustomProperties;
    }

    /**
     * Gets the agent uuid.
     * 
     * @return the agent uuid
     */
    public String getAgentUuid() {
        return agentUuid;
    }

    /**
     * Sets the agent uuid.
     * 
     * @param agentUuid
     *            the new agent uuid
     */
    public void setAgentUuid(String agentUuid) {
        this.agentUuid = agentUuid;
    }

    /**
     * Gets the agent instance id.
     * 
     * @return agentInstanceId.
     */
    public String getAgentInstanceId() {
        return agentInstanceId;
    }

    /**
     * Sets the agent instance id.
     * 
     * @param agentInstanceId
     */
    public void setAgentInstanceId(String agentInstanceId) {
        this.agentInstanceId = agentInstanceId;
    }

    /**
     * Gets the agent group id.
     * 
     * @return the agent group id
     */
    public String getAgentGroupId() {
        return agentGroupId;
    }

    /**
     * Sets the agent group id.
     * 
     * @param agentGroupId
     *            the new agent group id
     */
    public void setAgentGroupId(String agentGroupId) {
        this.agentGroupId = agentGroupId;
    }

    /**
     * Gets the error message.
     * 
     * @return the error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the error message.
     * 
     * @param errorMessage
     *            the new error message
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Gets the available disk space for agent instance
     * 
     * @return the available disk space for agent instance
     */
    public String getAvailableSpace() {
        return availableSpace;
    }

    /**
     * Sets default properties to publish
     * 
     * @param isConnectivityAgent
     *            flag to set the connectivity agent ID if true
     */
    private void setDefaultProperties(boolean isConnectivityAgent) {
        // Missing keys give null ids. agentUuid is always the same as agentInstanceId for
        // connectivity agents.
        if (isConnectivityAgent) {
            final Properties props = CpiConfigEnum.INSTANCE.getProperties();
            // Set the connectivity agent id
            this.agentInstanceId = props.getProperty("agentInstanceId");
            this.agentGroupId = props.getProperty("namespace");
            this.agentUuid = this.agentInstanceId;
            // Set the connectivity agent custom properties from the configuration properties
            this.agentCustomProperties = CpiMonitoringUtils.readCustomProperties(props);
        }
        // The timestamp records construction time, not the time the message is sent.
        this.timestamp = System.currentTimeMillis();
        this.messageType = MessageType.HEALTH_MESSAGE;
        // Recomputed for each new instance.
        this.availableSpace = CpiMonitoringUtils.calculateAvailableSpace();
        this.errorMessage = null;

    }
}
