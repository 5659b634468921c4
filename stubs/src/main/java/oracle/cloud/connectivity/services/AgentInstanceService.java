/* Stand-in for the OIC connectivity SDK's agent-instance service (oracle.cloud.connectivity.services.AgentInstanceService), written from this project's callers. */
package oracle.cloud.connectivity.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.cloud.connectivity.AgentInstance;
import oracle.cloud.connectivity.persistence.PersistenceException;

/** In-memory store of agent instances: agent group id to (instance id to instance), shared JVM-wide. */
public class AgentInstanceService {

    private static final Map<String, Map<String, AgentInstance>> INSTANCES = new ConcurrentHashMap<>();

    AgentInstanceService() {
    }

    public List<AgentInstance> findAllAgentInstanceByAgentDefinitionId(String definitionId)
            throws PersistenceException, ConnectivityServiceException {
        if (definitionId == null) {
            throw new ConnectivityServiceException("Agent definition id is null");
        }
        Map<String, AgentInstance> group = INSTANCES.get(definitionId);
        return group == null ? new ArrayList<>() : new ArrayList<>(group.values());
    }

    /** The agent instance with this id, or null. */
    public AgentInstance findAgentInstanceById(String id) throws PersistenceException {
        if (id == null) {
            return null;
        }
        for (Map<String, AgentInstance> group : INSTANCES.values()) {
            AgentInstance instance = group.get(id);
            if (instance != null) {
                return instance;
            }
        }
        return null;
    }

    /** The instance is stored by reference, so an update only checks that it is a stored one. */
    public void updateAgentInstance(AgentInstance instance) throws PersistenceException {
        for (Map<String, AgentInstance> group : INSTANCES.values()) {
            if (group.containsValue(instance)) {
                return;
            }
        }
        throw new PersistenceException("No stored agent instance to update");
    }
}
