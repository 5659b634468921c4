package oracle.cloud.cpi.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.util.CpiConfigEnum;
import oracle.cloud.cpi.common.core.CpiMessageImpl;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Agent start, command polling and replies on AQ, and the health check.
 */
public class AgentStartTest {

    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        OicTestRig.startAgent(DIR.getRoot().toPath(), "keystorePassword=s3cret");
    }

    @Test
    public void keyStoreTakesThePasswordOfTheSettings() throws Exception {
        try (InputStream in = Files.newInputStream(DIR.getRoot().toPath().resolve("agenthome/agent/cert/keystore.jks"))) {
            KeyStore.getInstance("JKS").load(in, "s3cret".toCharArray());
        }
        assertEquals("s3cret", System.getProperty("javax.net.ssl.trustStorePassword"));
    }

    @Test
    public void healthCheckTellsWhichInstanceIsActive() {
        CpiSaasAgent saasAgent = CpiSaasAgentFactory.getInstance().createCpiSaasAgent(OicTestRig.GROUP);
        Properties props = new Properties();
        props.setProperty("AGENT_INSTANCE_ID", OicTestRig.INSTANCE);
        assertEquals("ACTIVE", ((Properties) saasAgent.healthCheck(props)).getProperty("HEALTH_CHECK"));
        props.setProperty("AGENT_INSTANCE_ID", "another-agent");
        assertEquals("INACTIVE", ((Properties) saasAgent.healthCheck(props)).getProperty("HEALTH_CHECK"));
    }

    @Test
    public void commandOnTheActivationQueueIsRunAndAnswered() {
        CpiMessageImpl message = new CpiMessageImpl();
        message.getHeaders().put("COMPOSITE_NAME", "FLOW");
        message.getHeaders().put("AGENT_GROUP", OicTestRig.GROUP);
        message.getHeaders().put("ENDPOINT_NAME", "NoSuchEndpoint");
        message.getHeaders().put("ACTIVATION_ID", "no-such-activation");
        assertEquals("success",
                     CpiSaasAgentFactory.getInstance().createCpiSaasAgent(OicTestRig.GROUP).deactivateInbound(message));
    }

    @Test
    public void windowsRestartWithWrongPasswordFailsWithAlert() {
        List<LogRecord> alerts = new ArrayList<>();
        Logger.getLogger("oracle.cloud.cpi.agent.alert").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                alerts.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Properties settings = CpiConfigEnum.INSTANCE.getProperties();
        settings.setProperty("oicPassword", "wrong");
        // on Windows the stored credentials serve only the restart after an upgrade
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try {
            ProxyCpiAgentLoader.startAgent();
            fail("agent started with a wrong password");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("401"));
        } finally {
            settings.setProperty("oicPassword", "welcome1");
            System.setProperty("os.name", os);
        }
        assertEquals(1, alerts.size());
        assertTrue(String.valueOf(alerts.get(0).getParameters()[0]).contains("INV_CRED"));
    }
}
