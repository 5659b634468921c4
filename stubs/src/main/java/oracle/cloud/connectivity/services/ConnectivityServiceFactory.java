/* Stand-in for the OIC connectivity SDK's service factory (oracle.cloud.connectivity.services.ConnectivityServiceFactory), written from this project's callers. */
package oracle.cloud.connectivity.services;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ConnectivityServiceContext;

/** Hands out the services; all of them work on the JVM-wide in-memory stores whatever the context. */
public class ConnectivityServiceFactory {

    public ConnectivityServiceFactory(ConnectivityServiceContext context) {
    }

    /**
     * A discovery service for the instance's plugin.
     *
     * @throws ConnectivityServiceException when the instance's application type is not a registered plugin
     */
    public DiscoveryService getDiscoveryService(ApplicationInstance instance) throws ConnectivityServiceException {
        String typeRef = instance == null ? null : instance.getApplicationTypeRef();
        if (typeRef == null || typeRef.trim().isEmpty()) {
            throw new ConnectivityServiceException("The application instance has no application type");
        }
        String pluginId = typeRef.toLowerCase();
        if (getAdapterRegistrationService().findAdapterPluginConfig(pluginId) == null) {
            throw new ConnectivityServiceException("No adapter plugin is registered for application type " + typeRef);
        }
        return new DiscoveryService(pluginId, instance.getConnectionProperty());
    }

    public AdapterRegistrationService getAdapterRegistrationService() {
        return new AdapterRegistrationServiceImpl(new ApplicationTypesServiceImpl());
    }

    public AgentInstanceService getAgentInstanceService() throws ConnectivityServiceException {
        return new AgentInstanceService();
    }

    public AgentDefinitionService getAgentDefinitionService() throws ConnectivityServiceException {
        return new AgentDefinitionService();
    }
}
