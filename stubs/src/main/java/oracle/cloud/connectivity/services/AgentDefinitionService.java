/* Stand-in for the OIC connectivity SDK's agent-group service (oracle.cloud.connectivity.services.AgentDefinitionService), written from this project's callers. */
package oracle.cloud.connectivity.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.persistence.PersistenceException;

/** In-memory store of agent groups by id, shared JVM-wide. */
public class AgentDefinitionService {

    private static final Map<String, AgentDefinition> DEFINITIONS = new ConcurrentHashMap<>();

    AgentDefinitionService() {
    }

    public List<AgentDefinition> findAllAgentDefinition() throws PersistenceException {
        return new ArrayList<>(DEFINITIONS.values());
    }

    /** The agent group with this id, or null. */
    public AgentDefinition findAgentDefinitionById(String id) throws PersistenceException {
        return id == null ? null : DEFINITIONS.get(id);
    }

    public void updateAgentDefinition(AgentDefinition definition) throws PersistenceException {
        if (definition == null || definition.getId() == null || !DEFINITIONS.containsKey(definition.getId())) {
            throw new PersistenceException("No stored agent definition to update: "
                    + (definition == null ? null : definition.getId()));
        }
        DEFINITIONS.put(definition.getId(), definition);
    }
}
