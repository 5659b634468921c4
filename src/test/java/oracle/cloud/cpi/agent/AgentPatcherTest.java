package oracle.cloud.cpi.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import oracle.cloud.cpi.agent.install.AgentPatcher;
import oracle.cloud.cpi.agent.util.CpiConfigEnum;
import oracle.cloud.cpi.agent.util.CpiUtils;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Auto-upgrade: the agent keeps running while OIC offers its version, and shuts down for the upgrade to a
 * newer one; the restart after it on Windows records the new version.
 */
public class AgentPatcherTest {

    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    @Test
    public void newerVersionShutsTheAgentDownForTheUpgrade() throws Exception {
        System.setProperty("oic.stub.agentVersion", "1.0");
        OicTestRig.startAgent(DIR.getRoot().toPath(), "enableAutoUpgrade=true", "onPremiseAgentVersion=1.0",
                              "pollInterval=1000");
        Path upgrade = CpiUtils.getUpgradedVersionFile();
        AgentPatcher.runPatcher(true);
        assertFalse(Files.exists(upgrade));

        System.setProperty("oic.stub.agentVersion", "1.1");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            AgentPatcher.runPatcher(true);
        } finally {
            System.setOut(out);
        }
        assertEquals("1.1", new String(Files.readAllBytes(upgrade), StandardCharsets.UTF_8));
        assertTrue(printed.toString().contains("Initiating shutdown of agent instance for upgrade"));
        assertTrue(printed.toString().contains("shutdown completed"));

        // the restart after the upgrade, as on Windows, records the new version, and the next restart is a plain one
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try {
            ProxyCpiAgentLoader.startAgent();
        } finally {
            System.setProperty("os.name", os);
        }
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(CpiConfigEnum.INSTANCE.getConfigFile())) {
            settings.load(in);
        }
        assertEquals("1.1", settings.getProperty("onPremiseAgentVersion"));
        assertNull(CpiUtils.getAppIDForWindows());
    }
}
