/* Stand-in for the OIC connectivity SDK's adapter plugin registry (oracle.cloud.connectivity.services.AdapterRegistrationServiceImpl), written from this project's callers. */
package oracle.cloud.connectivity.services;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.cloud.connectivity.ApplicationType;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;

/**
 * Plugin registry. Plugins are jars in {@code <cloud.cpi.agent.home>/thirdparty/adapters} holding
 * {@code META-INF/cloud-adapter.xml}. Registered plugins and deployment paths are kept JVM-wide.
 */
public class AdapterRegistrationServiceImpl implements AdapterRegistrationService {

    private static final Logger LOGGER = Logger.getLogger(AdapterRegistrationServiceImpl.class.getName());
    private static final String CONFIG_ENTRY = "META-INF/cloud-adapter.xml";

    private static final Map<String, AdapterPluginConfig> PLUGINS = new ConcurrentHashMap<>();
    private static final Map<String, String> DEPLOYMENT_PATHS = new ConcurrentHashMap<>();

    private final ApplicationTypesService applicationTypes;

    public AdapterRegistrationServiceImpl(ApplicationTypesService applicationTypes) {
        this.applicationTypes = applicationTypes;
    }

    @Override
    public List<AdapterPluginConfig> scanAdapters() throws ConnectivityServiceException {
        String home = System.getProperty("cloud.cpi.agent.home");
        if (home == null || home.trim().isEmpty()) {
            throw new ConnectivityServiceException(
                    "System property cloud.cpi.agent.home is not set; cannot find the adapter plugins folder");
        }
        File folder = new File(new File(home, "thirdparty"), "adapters");
        List<AdapterPluginConfig> configs = new ArrayList<>();
        File[] jars = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        if (jars == null) {
            LOGGER.log(Level.INFO, "No adapter plugins folder {0}", folder);
            return configs;
        }
        Arrays.sort(jars);
        for (File jar : jars) {
            try (JarFile jarFile = new JarFile(jar)) {
                JarEntry entry = jarFile.getJarEntry(CONFIG_ENTRY);
                if (entry == null) {
                    continue;
                }
                AdapterPluginConfig config;
                try (InputStream in = jarFile.getInputStream(entry)) {
                    config = unmarshal(in);
                }
                String name = config.getAdapterName();
                if (name == null || name.trim().isEmpty()) {
                    LOGGER.log(Level.WARNING, "Skipping plugin jar {0}: its adapter config has no adapter name", jar);
                    continue;
                }
                DEPLOYMENT_PATHS.put(name.toLowerCase(),
                        "jar:" + jar.getAbsoluteFile().toURI() + "!/" + CONFIG_ENTRY);
                configs.add(config);
                LOGGER.log(Level.INFO, "Found adapter plugin {0} in {1}", new Object[] {name, jar});
            } catch (IOException | JAXBException | XMLStreamException | ClassCastException ex) {
                LOGGER.log(Level.WARNING, "Skipping plugin jar {0}: {1}", new Object[] {jar, ex});
                LOGGER.log(Level.FINE, "Plugin jar failure", ex);
            }
        }
        return configs;
    }

    @Override
    public String registerAdapter(AdapterPluginConfig config) throws ConnectivityServiceException {
        if (config == null || config.getAdapterName() == null || config.getAdapterName().trim().isEmpty()) {
            throw new ConnectivityServiceException("Cannot register an adapter plugin without an adapter name");
        }
        String pluginId = config.getAdapterName().toLowerCase();
        PLUGINS.put(pluginId, config);
        applicationTypes.createApplicationType(new ApplicationType(config.getAdapterName(), config.isOnPremise()));
        LOGGER.log(Level.INFO, "Registered adapter plugin {0}", pluginId);
        return pluginId;
    }

    @Override
    public List<String> getRegisteredPluginIDs() {
        return new ArrayList<>(new TreeSet<>(PLUGINS.keySet()));
    }

    @Override
    public AdapterPluginConfig findAdapterPluginConfig(String pluginId) {
        return pluginId == null ? null : PLUGINS.get(pluginId.toLowerCase());
    }

    @Override
    public Map<String, String> getAdapterDeploymentPaths() {
        return new HashMap<>(DEPLOYMENT_PATHS);
    }

    private static AdapterPluginConfig unmarshal(InputStream in) throws JAXBException, XMLStreamException {
        XMLInputFactory xif = XMLInputFactory.newFactory();
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader reader = xif.createXMLStreamReader(in);
        try {
            return (AdapterPluginConfig) JAXBContext.newInstance(AdapterPluginConfig.class)
                    .createUnmarshaller().unmarshal(reader);
        } finally {
            reader.close();
        }
    }
}
