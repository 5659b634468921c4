/*
 * Calls the design-time commands a CpiSaasAgent offers for GROUP1 against one agent started for
 * the class with the sample plugin installed. Each test takes a fresh facade from the factory and
 * checks the answer. The sample plugin echoes its command and input. An unknown plugin id comes
 * back as a returned ConnectivityServiceException rather than a thrown one. Connections land in
 * the credential store or in a per-map properties file, and registration answers the plugin list
 * or a generated adapter jar.
 */
package oracle.cloud.cpi.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.cpi.agent.util.CpiAgentCredentialStore;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Design-time commands of the cloud on the agent's plugins (ping, metadata, runtime messages, connections,
 * registration), with the plugins of the agent home registered at start.
 */
public class DesignTimeCommandsTest {

    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    private static Path home;

    @BeforeClass
    public static void start() throws Exception {
        // a space in the agent home's path
        Path dir = Files.createDirectories(DIR.getRoot().toPath().resolve("agent folder"));
        // The plugin jar must be in the agent home before startAgent, so that it is among the
        // plugins registered at start.
        OicTestRig.installSamplePlugin(dir);
        home = OicTestRig.startAgent(dir);
    }

    private static CpiSaasAgent saasAgent() {
        return CpiSaasAgentFactory.getInstance().createCpiSaasAgent(OicTestRig.GROUP);
    }

    /**
     * Reads the arguments as key, value pairs: props("host", "db1") gives {host=db1}. An odd count
     * throws ArrayIndexOutOfBoundsException when it reaches the last key.
     */
    private static Properties props(String... keyValues) {
        Properties props = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    @Test
    public void pingReachesOnlyARegisteredPlugin() {
        // The sample plugin's answer names itself "sample" and echoes the properties; the argument
        // part is empty here.
        assertEquals("ping of sample with {host=db1} and argument ", saasAgent().ping("Sample", props("host", "db1")));
        // An unknown plugin does not throw: the failure is handed back as the result object.
        assertTrue(saasAgent().ping("NoSuchPlugin", props("host", "db1")) instanceof ConnectivityServiceException);
    }

    @Test
    public void browseMetadataAnswersWithItsInput() {
        assertTrue(String.valueOf(saasAgent().browseMetadata("Sample", props("object", "Customer")))
                       .startsWith("browseMetadata of sample with {object=Customer}"));
    }

    @Test
    public void customAdapterRuntimeMessageAnswers() {
        assertTrue(String.valueOf(saasAgent().processCustomAdapterRuntimeMessage("Sample", props("msg", "hi")))
                       .startsWith("customAdapterRuntime of sample with {msg=hi}"));
        assertTrue(saasAgent().processCustomAdapterRuntimeMessage("NoSuchPlugin", props("msg", "hi"))
                       instanceof ConnectivityServiceException);
    }

    @Test
    public void persistConnectionStoresByPolicy() throws Exception {
        Properties basic = props("map", "m1", "csfkey", "k1", "username", "scott", "password", "tiger");
        // The policy goes in with put as an object value, since it is not a string.
        basic.put("POLICY", SecurityPolicy.BASIC_AUTH);
        assertEquals("success", saasAgent().persistConnection(basic));
        // Under BASIC_AUTH the user and password are stored under map m1 and key k1, and a new
        // store instance reads the password back.
        assertEquals("tiger", new CpiAgentCredentialStore().get("m1", "k1").get("password"));

        // Without a policy the nested CREDENTIALS properties go to csf-<map>.properties in the
        // agent config folder, each key prefixed by the csfkey. For example, apiKey under k2
        // becomes the line k2.apiKey=abc.
        Properties other = props("map", "m2", "csfkey", "k2");
        other.put("CREDENTIALS", props("apiKey", "abc"));
        assertEquals("success", saasAgent().persistConnection(other));
        String stored = new String(Files.readAllBytes(home.resolve("agent/config/csf-m2.properties")),
                                   StandardCharsets.UTF_8);
        assertTrue(stored.contains("k2.apiKey=abc"));
    }

    @Test
    public void registerCustomAdapterListsPluginsAndBuildsTheShellJar() throws Exception {
        // getAllPlugins lists plugin ids, and only the sample jar is installed, so the list holds
        // just "sample".
        assertEquals(Collections.singletonList("sample"),
                     (List) saasAgent().registerCustomAdapter(props("cmd", "getAllPlugins")));
        // getAdapterPluginConfig answers a map with the cloud adapter's jar name and its bytes
        // under adapterContent.
        Map answer = (Map) saasAgent().registerCustomAdapter(props("cmd", "getAdapterPluginConfig", "pluginID", "Sample"));
        assertEquals("sample-adapter.jar", answer.get("cloudAdapterName"));
        String config = null;
        try (JarInputStream jar = new JarInputStream(new ByteArrayInputStream((byte[]) answer.get("adapterContent")))) {
            // The whole jar is scanned. If several entries end with cloud-adapter.xml, the last
            // one read is kept.
            for (JarEntry entry = jar.getNextJarEntry(); entry != null; entry = jar.getNextJarEntry()) {
                if (entry.getName().endsWith("cloud-adapter.xml")) {
                    config = new String(readAll(jar), StandardCharsets.UTF_8);
                }
            }
        }
        assertTrue(config, config.contains("ProxyServiceAdapterFactory") && config.contains("Sample Adapter"));
    }

    /**
     * Copies the current jar entry in 4 KB chunks. JarInputStream.read returns -1 at the end of
     * the current entry, so the loop stops there and getNextJarEntry can continue the scan.
     */
    private static byte[] readAll(JarInputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
