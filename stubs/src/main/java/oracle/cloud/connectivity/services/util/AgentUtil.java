/* Stand-in for the OIC connectivity SDK's agent helpers (oracle.cloud.connectivity.services.util.AgentUtil), written from this project's callers. */
package oracle.cloud.connectivity.services.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.AgentDefinition;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.persistence.PersistenceException;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;

public final class AgentUtil {

    private static final Logger LOGGER = Logger.getLogger(AgentUtil.class.getName());

    private AgentUtil() {
    }

    /** The stored agent group with this id, or null. */
    public static AgentDefinition getAgentDefinition(String agentGroup) {
        try {
            return new ConnectivityServiceFactory(new ConnectivityServiceContext())
                    .getAgentDefinitionService().findAgentDefinitionById(agentGroup);
        } catch (ConnectivityServiceException | PersistenceException ex) {
            LOGGER.log(Level.WARNING, "Agent definition lookup failed for " + agentGroup, ex);
            return null;
        }
    }

    /** Agent groups carry no HA setting in this stand-in, so no group is HA-aware. */
    public static boolean isHAAwareAgentGroup(String agentGroup) {
        return false;
    }
}
