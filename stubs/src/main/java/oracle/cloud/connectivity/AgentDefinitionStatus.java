/* Stand-in for the OIC connectivity SDK's agent-group status (oracle.cloud.connectivity.AgentDefinitionStatus), written from this project's callers. */
package oracle.cloud.connectivity;

public enum AgentDefinitionStatus {
    AVAILABLE, UNAVAILABLE
}
