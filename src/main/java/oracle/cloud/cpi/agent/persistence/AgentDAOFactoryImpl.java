/*
 * Returns a new AgentArtifactsDAOImpl or AgentInstanceMetadataDAOImpl on every call, so no DAO
 * object is shared between callers.
 */
package oracle.cloud.cpi.agent.persistence;

/**
 * Implementation class for Agent DAO factory 
 *
 */
public class AgentDAOFactoryImpl implements AgentDAOFactory {
    @Override
    public AgentArtifactsDAO getAgentArtifactsDAO() {
        return new AgentArtifactsDAOImpl();
    }

    @Override
    public AgentInstanceMetadataDAO getAgentInstanceMetadataDAO() {
        return new AgentInstanceMetadataDAOImpl();
    }
}
