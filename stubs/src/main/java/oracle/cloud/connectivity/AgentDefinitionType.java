/* Stand-in for the OIC connectivity SDK's agent-group kind (oracle.cloud.connectivity.AgentDefinitionType), written from this project's callers. */
package oracle.cloud.connectivity;

public enum AgentDefinitionType {
    CONNECTIVITY, EXECUTION
}
