/* Stand-in for the OIC connectivity SDK's agent group (oracle.cloud.connectivity.AgentDefinition), written from this project's callers. */
package oracle.cloud.connectivity;

public class AgentDefinition {

    private String id;
    private AgentDefinitionType type;
    private AgentDefinitionStatus status;
    private AgentTransporterServiceType transporterServiceType;

    public String getId() {
        return id;
    }

    public AgentDefinitionType getType() {
        return type;
    }

    public AgentDefinitionStatus getStatus() {
        return status;
    }

    public void setStatus(AgentDefinitionStatus status) {
        this.status = status;
    }

    public AgentTransporterServiceType getTransporterServiceType() {
        return transporterServiceType;
    }
}
