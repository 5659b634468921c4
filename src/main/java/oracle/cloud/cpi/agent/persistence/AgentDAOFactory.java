package oracle.cloud.cpi.agent.persistence;

/**
 * Interface for Agent DAO factory implementations
 *
 */
public interface AgentDAOFactory {
	/**
	 * Returns AgentArtifactsDAO instance
	 * @return the artifacts DAO
	 */
    AgentArtifactsDAO getAgentArtifactsDAO();
	/**
	 * Returns AgentInstanceMetadataDAO instance
	 * @return the instance metadata DAO
	 */
    AgentInstanceMetadataDAO getAgentInstanceMetadataDAO();
}
