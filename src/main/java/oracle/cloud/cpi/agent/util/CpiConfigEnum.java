package oracle.cloud.cpi.agent.util;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent's settings: the file CpiAgent.properties under {@code <cloud.cpi.agent.home>/agent/config} on premises,
 * or under {@code <domain.home>/resources} on the cloud side. Read once, on first use.
 */
public enum CpiConfigEnum {

    INSTANCE;

    public static final String CONFIG_FILE_NAME = "CpiAgent.properties";

    private static final Logger LOGGER = Logger.getLogger(CpiConfigEnum.class.getName());

    private Properties properties;

    public synchronized Properties getProperties() {
        if (properties == null) {
            properties = load();
        }
        return properties;
    }

    /**
     * @return the settings file, or null when neither home property is set
     */
    public Path getConfigFile() {
        String agentHome = System.getProperty("cloud.cpi.agent.home");
        if (agentHome != null) {
            return Paths.get(agentHome, "agent", "config", CONFIG_FILE_NAME);
        }
        String domainHome = System.getProperty("domain.home");
        return domainHome == null ? null : Paths.get(domainHome, "resources", CONFIG_FILE_NAME);
    }

    private Properties load() {
        Properties props = new Properties();
        Path file = getConfigFile();
        if (file == null || !Files.exists(file)) {
            LOGGER.log(Level.WARNING, "Agent configuration file {0} not found. Using defaults.", file);
            return props;
        }
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read agent configuration file " + file, e);
        }
        return props;
    }
}
