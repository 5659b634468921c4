package oracle.cloud.cpi.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Agent services: the logging configuration watch, the log upload, and quiesce and unquiesce of the inbound endpoints.
 */
public class AgentServicesTest {

    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    private static Path dir;
    private static Path loggingConfig;

    @BeforeClass
    public static void start() throws Exception {
        dir = DIR.getRoot().toPath();
        loggingConfig = dir.resolve("logging.properties");
        writeLogLevel("INFO");
        System.setProperty("java.util.logging.config.file", loggingConfig.toString());
        System.setProperty("enableLogUpload", "true");
        System.setProperty("jca.stub.pollMillis", "200");
        Files.createDirectories(Paths.get("agenthome"));
        OicTestRig.startAgent(dir);
    }

    private static void writeLogLevel(String level) throws Exception {
        Files.write(loggingConfig, ("oracle.cloud.cpi.agent.level=" + level + "\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void changedLogLevelTakesEffect() throws Exception {
        Logger logger = Logger.getLogger("oracle.cloud.cpi.agent");
        assertEquals(Level.INFO, logger.getLevel());
        writeLogLevel("FINE");
        for (int i = 0; i < 200 && logger.getLevel() != Level.FINE; i++) {
            Thread.sleep(100);
        }
        assertEquals(Level.FINE, logger.getLevel());
    }

    @Test
    public void rotatedLogsAreUploaded() throws Exception {
        Logger logger = Logger.getLogger("oracle.cloud.cpi.agent.test");
        for (int i = 0; i < 300; i++) {
            logger.info("A line that fills the agent's upload log until it rotates into a new generation: " + i);
        }
        assertTrue(Files.exists(Paths.get("agenthome", "tmp", "agent-uploadlog1.log")));

        new UploadLogsService().run();

        File[] uploads = dir.resolve("oic").resolve("logs").toFile().listFiles();
        assertEquals(1, uploads.length);
        try (ZipFile zip = new ZipFile(uploads[0])) {
            assertTrue(zip.getEntry("agent-uploadlog1.log") != null);
        }
    }

    @Test
    public void quiescedEndpointTakesNoFilesUntilUnquiesced() throws Exception {
        CpiSaasAgent saasAgent = CpiSaasAgentFactory.getInstance().createCpiSaasAgent(OicTestRig.GROUP);
        saasAgent.activateInbound(OicTestRig.sampleEndpoint(dir, "EchoFile", "301"));
        Properties props = new Properties();
        props.setProperty("ACTIVATION_ID", "301");
        props.setProperty("COMPOSITE_NAME", "ORDERS");
        props.setProperty("ENDPOINT_NAME", "EchoFile");
        saasAgent.postActivate(props);

        ProxyCpiAgentLoader.quiesceInbound();
        Path file = Files.write(dir.resolve("files/echo/order.xml"),
                                "<order xmlns=\"http://example.com/Order\">7</order>".getBytes(StandardCharsets.UTF_8));
        Thread.sleep(1000);
        assertTrue(Files.exists(file));
        assertFalse(Files.exists(dir.resolve("files/echo/reply/order.xml")));

        ProxyCpiAgentLoader.unquiesceInbound();
        assertTrue(OicTestRig.waitFor(dir.resolve("files/echo/reply/order.xml")));
    }
}
