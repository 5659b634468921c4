/*
 * Contract for storing and removing agent activation artifacts described by a properties context,
 * with failures reported as a checked repository exception.
 */
package oracle.cloud.cpi.agent.services.repository;

public interface AgentRepositoryService
{
    public void saveArtifacts(AgentArtifactsContext agentArtifactsContext) throws AgentRepositoryException;
    public boolean deleteArtifacts(AgentArtifactsContext agentArtifactsContext) throws AgentRepositoryException;
}
