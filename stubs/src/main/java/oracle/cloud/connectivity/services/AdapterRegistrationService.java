/* Stand-in for the OIC connectivity SDK's adapter plugin registry (oracle.cloud.connectivity.services.AdapterRegistrationService), written from this project's callers. */
package oracle.cloud.connectivity.services;

import java.util.List;
import java.util.Map;

import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;

public interface AdapterRegistrationService {

    /** Reads the adapter config of every plugin jar in the agent home's plugins folder. */
    List<AdapterPluginConfig> scanAdapters() throws ConnectivityServiceException;

    /** Registers the plugin under its id (the lower-cased adapter name) and returns its application type id. */
    String registerAdapter(AdapterPluginConfig config) throws ConnectivityServiceException;

    List<String> getRegisteredPluginIDs();

    /** The registered plugin with this id, or null. */
    AdapterPluginConfig findAdapterPluginConfig(String pluginId);

    /** Plugin id to the URL of the cloud-adapter.xml inside its jar, for every scanned plugin. */
    Map<String, String> getAdapterDeploymentPaths();
}
