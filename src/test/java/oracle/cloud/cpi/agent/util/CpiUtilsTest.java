/*
 * Writes the agent's settings file under agent/config in a temporary home, points
 * cloud.cpi.agent.home at that home, then checks the settings CpiUtils reads and the defaults it
 * uses for missing or bad values. It also covers the queue and channel names of both transports,
 * the credential store, and the filtering of properties.
 */
package oracle.cloud.cpi.agent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CpiUtilsTest {

    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    @BeforeClass
    public static void writeSettings() throws Exception {
        Path config = Files.createDirectories(HOME.getRoot().toPath().resolve("agent").resolve("config"));
        Properties settings = new Properties();
        settings.setProperty("namespace", "GROUP1");
        settings.setProperty("agentInstanceId", "inst-1");
        settings.setProperty("icsRESTBaseURI", "http://127.0.0.1:7001");
        settings.setProperty("agentWorkerThreads", "5");
        // A value that is not a number here makes getPollInterval fall back to 15000.
        settings.setProperty("pollInterval", "not a number");
        try (Writer out = Files.newBufferedWriter(config.resolve(CpiConfigEnum.CONFIG_FILE_NAME))) {
            settings.store(out, null);
        }
        System.setProperty("cloud.cpi.agent.home", HOME.getRoot().getPath());
    }

    @Test
    public void settingsAndTheirDefaults() {
        assertEquals("GROUP1", CpiUtils.getNamespace());
        // With an argument the result is that argument, GROUP2, even though the file holds GROUP1.
        assertEquals("GROUP2", CpiUtils.getNamespace("GROUP2"));
        // The group and the instance are joined with a colon.
        assertEquals("GROUP1:inst-1", CpiUtils.concatAgentGroupInstanceId());
        assertEquals(5, CpiUtils.getWorkersThreadCount());
        assertEquals(15000, CpiUtils.getPollInterval());
        // None of these keys are in the file, so defaults apply: 5 retries, the AQ backend, and
        // auto-upgrade off.
        assertEquals(5, CpiUtils.getNumResponseRetries());
        assertTrue(CpiUtils.isAQBackend());
        assertFalse(CpiUtils.isAutoUpgradeEnabled());
        // The AQ URI is the file's base URI followed by /ccapi/agent/v1/aq.
        assertEquals("http://127.0.0.1:7001/ccapi/agent/v1/aq", CpiUtils.getSaasAgentAQUri());
        assertTrue(CpiUtils.getAgentArtifactsURI().endsWith("/artifacts/"));
    }

    @Test
    public void destinationsOfBothTransports() {
        // Passing true gives the short queue names, and false gives the channel names.
        assertEquals("CPI_AC_Q", CpiUtils.getActivationDestinationName(true));
        assertEquals("CPIC2G_RQ", CpiUtils.getC2GRuntimeDestinationName(true));
        assertEquals("CPIG2C_RQ", CpiUtils.getG2CRuntimeDestinationName(true));
        assertEquals("CPI_ACTIVATION_CHANNEL", CpiUtils.getActivationDestinationName(false));
        assertEquals("CPI_RUNTIME_REQ_RES_CHANNEL", CpiUtils.getC2GRuntimeDestinationName(false));
        assertEquals("CPI_G2C_SYNC_REQ_RES_CHANNEL", CpiUtils.getG2CSyncReqResDestinationName(false));
    }

    @Test
    public void credentialStoreKeepsTheAgentsCredentials() throws Exception {
        // All three are null until the store is initialized, and no other test in this class
        // initializes it.
        assertNull(CpiUtils.getAgentAppIdCredentials());
        assertNull(CpiUtils.getUsername());
        assertNull(CpiUtils.getPassword());
        Map<String, String> credentials = new HashMap<>();
        credentials.put("username", "oic-user");
        credentials.put("password", "secret");
        CpiUtils.initializeCredentialStore(credentials);
        assertEquals(credentials, CpiUtils.getAgentAppIdCredentials());
        assertEquals("oic-user", CpiUtils.getUsername());
        Path store = HOME.getRoot().toPath().resolve("agent").resolve("config").resolve(CpiAgentCredentialStore.STORE_FILE_NAME);
        // The store file must be readable and writable by its owner only. Reading its permissions
        // needs a POSIX file system.
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(store));
    }

    @Test
    public void filteringKeepsPlainSettings() {
        Properties props = new Properties();
        props.setProperty("ConnectionType", " myplugin ");
        props.setProperty("empty", " ");
        props.put("number", 5);
        // Filtering trims string values and drops blank ones. It also drops values that are not
        // strings, such as the Integer 5, so only ConnectionType remains, trimmed to myplugin.
        CpiUtils.filterPropertiesMap(props);
        assertEquals(1, props.size());
        assertEquals("myplugin", props.getProperty("ConnectionType"));
    }
}
