/* Stand-in for the OIC connectivity SDK's agent-instance status (oracle.cloud.connectivity.AgentInstanceStatus), written from this project's callers. */
package oracle.cloud.connectivity;

public enum AgentInstanceStatus {
    ACTIVE, UNAVAILABLE
}
