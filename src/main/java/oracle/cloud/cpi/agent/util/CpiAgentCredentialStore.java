/*
 * Keeps user names and passwords in a properties file beside the settings file, one pair of
 * entries per map and key. Each put and get re-reads the whole file under one shared lock, and put
 * rewrites the whole file, so other pairs survive an update. On POSIX file systems put limits the
 * file to its owner before writing. The file's place comes from the home system properties that
 * CpiConfigEnum reads; with neither set, every call fails.
 */
package oracle.cloud.cpi.agent.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.cloud.cpi.agent.common.CpiConstants;

/**
 * The agent's credential store: user name and password per map and key, kept in the file
 * CpiAgentCredentials.properties beside the agent's settings, which only its owner may read and write (where the file
 * system has POSIX permissions).
 */
public class CpiAgentCredentialStore {

    public static final String STORE_FILE_NAME = "CpiAgentCredentials.properties";

    /**
     * Static, so every instance in this JVM shares it and one put's read-modify-write cannot
     * interleave with another call.
     */
    private static final Object LOCK = new Object();

    private static final Set<PosixFilePermission> OWNER_ONLY = PosixFilePermissions.fromString("rw-------");

    public void put(String map, String key, String user, char[] password) throws Exception {
        synchronized (LOCK) {
            Properties store = load();
            store.setProperty(entry(map, key, CpiConstants.CPI_AGENT_MAPUSER_PROP), user);
            store.setProperty(entry(map, key, CpiConstants.CPI_AGENT_MAPPASSWORD_PROP), new String(password));
            Path file = getStoreFile();
            Files.createDirectories(file.getParent());
            // Without a POSIX view no permissions are set.
            if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                if (Files.notExists(file)) {
                    // A new file gets owner-only permissions as it is created, before any
                    // credentials are written.
                    Files.createFile(file, PosixFilePermissions.asFileAttribute(OWNER_ONLY));
                } else {
                    // An existing file is restricted again on each put.
                    Files.setPosixFilePermissions(file, OWNER_ONLY);
                }
            }
            // Writes every entry that load read plus the two just set.
            try (OutputStream out = Files.newOutputStream(file)) {
                store.store(out, "Agent credential store");
            }
        }
    }

    /**
     * @return the map with "username" and "password", or null when nothing is stored under map and key
     */
    public Map<String, String> get(String map, String key) throws Exception {
        synchronized (LOCK) {
            Properties store = load();
            String user = store.getProperty(entry(map, key, CpiConstants.CPI_AGENT_MAPUSER_PROP));
            // Only the user entry decides presence; a password stored alone still yields null.
            if (user == null) {
                return null;
            }
            Map<String, String> credentials = new HashMap<>();
            credentials.put(CpiConstants.CPI_AGENT_MAPUSER_PROP, user);
            credentials.put(CpiConstants.CPI_AGENT_MAPPASSWORD_PROP,
                            store.getProperty(entry(map, key, CpiConstants.CPI_AGENT_MAPPASSWORD_PROP)));
            return credentials;
        }
    }

    private Properties load() throws Exception {
        Properties store = new Properties();
        Path file = getStoreFile();
        if (file == null) {
            throw new IllegalStateException("Agent home not set: no credential store.");
        }
        // A missing file gives empty properties, so get returns null and put creates the file.
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                store.load(in);
            }
        }
        return store;
    }

    /**
     * For example, map "oracle.cloud.cpi.agent" and key "oic" give entries
     * "oracle.cloud.cpi.agent.oic." followed by the field name.
     */
    private static String entry(String map, String key, String field) {
        return map + "." + key + "." + field;
    }

    private static Path getStoreFile() {
        Path config = CpiConfigEnum.INSTANCE.getConfigFile();
        return config == null ? null : config.resolveSibling(STORE_FILE_NAME);
    }
}
