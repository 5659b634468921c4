/*
 * Reads and writes the transport type for each agent group in a properties file under
 * domain.home/resources. Each call loads the whole file fresh from disk, so nothing is cached
 * between calls. A write loads every stored entry, changes one, and rewrites the whole file. Both
 * methods synchronize on the class, so reads and writes in this JVM do not interleave.
 */
package oracle.cloud.cpi.common.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.AgentTransporterServiceType;

/**
 * Cloud side helpers. The transport type of each agent group is kept in the metadata store (MDS), a properties
 * file under the domain's resources folder.
 */
public final class CpiCommonUtils {

    private static final Logger LOGGER = Logger.getLogger(CpiCommonUtils.class.getName());
    private static final String MDS_FILE = "agentTransportTypes.properties";

    private CpiCommonUtils() {
    }

    /**
     * @return the transport type name stored for the agent group, or null when none is stored
     */
    public static synchronized String getAgentTransportTypeFrmMds(String agentGroup) {
        // A missing domain.home, a missing file or a read error gives null; a null agent group
        // makes the map lookup throw NullPointerException, which also ends as null with a warning.
        try {
            return loadMds().getProperty(agentGroup);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read agent transport types from MDS: {0}", e.getMessage());
            return null;
        }
    }

    /**
     * Stores the enum constant's name, such as the name of type, which a later read returns as a
     * String.
     */
    public static synchronized void setAgentTransportTypeToMds(String agentGroup, AgentTransporterServiceType type)
        throws Exception {
        // Loads the existing entries first so that other agent groups survive the rewrite.
        Properties mds = loadMds();
        mds.setProperty(agentGroup, type.name());
        Path file = getMdsFile();
        // Without domain.home the load above returns an empty set and this write fails instead of
        // guessing a folder.
        if (file == null) {
            throw new IllegalStateException("Property domain.home is not set: no MDS to write to.");
        }
        // Creates the resources folder if it does not exist yet, for the first write.
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            mds.store(out, "Agent transport type per agent group");
        }
    }

    private static Properties loadMds() throws Exception {
        Properties mds = new Properties();
        Path file = getMdsFile();
        if (file != null && Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                mds.load(in);
            }
        }
        return mds;
    }

    private static Path getMdsFile() {
        String domainHome = System.getProperty("domain.home");
        return domainHome == null ? null : Paths.get(domainHome, "resources", MDS_FILE);
    }
}
