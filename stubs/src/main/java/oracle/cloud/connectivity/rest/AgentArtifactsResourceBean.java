/* Stand-in for the OIC connectivity SDK's agent-artifacts REST bean (oracle.cloud.connectivity.rest.AgentArtifactsResourceBean), written from this project's callers. */
package oracle.cloud.connectivity.rest;

/**
 * One activated integration endpoint of an agent group. As JSON (Jackson bean naming) its properties are
 * agentGroup, activationID, flowName, endpoint and direction.
 */
public class AgentArtifactsResourceBean {

    private String agentGroup;
    private String activationID;
    private String flowName;
    private String endpoint;
    private String direction;

    public String getAgentGroup() {
        return agentGroup;
    }

    public void setAgentGroup(String agentGroup) {
        this.agentGroup = agentGroup;
    }

    public String getActivationID() {
        return activationID;
    }

    public void setActivationID(String activationID) {
        this.activationID = activationID;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
