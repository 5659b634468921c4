/*
 * Checks that an inbound endpoint whose artifacts already sit in the agent's data home is running
 * after the agent starts. The EchoFile jca and wsdl are copied into the folder for activation 201
 * before start, with no activation call. An order file is then dropped into the watched folder,
 * and the test waits for the echo reply.
 */
package oracle.cloud.cpi.agent;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An inbound endpoint stored in the agent's data home is active again after a (re)start.
 */
public class BootActivationTest {

    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    @Test
    public void storedInboundEndpointIsActiveAfterStart() throws Exception {
        Path dir = DIR.getRoot().toPath();
        // Only the copied files are used here; the message that sampleEndpoint returns is dropped,
        // so nothing is activated through the facade.
        OicTestRig.sampleEndpoint(dir, "EchoFile", "201");
        // The folder name is the activation id followed by "!i", the same layout
        // EndpointActivationTest finds after activateInbound.
        Path stored = Files.createDirectories(dir.resolve("agenthome/agent/data/201!i"));
        for (String file : new String[] {"EchoFile.jca", "EchoFile.wsdl"}) {
            Files.copy(dir.resolve("endpoints").resolve(file), stored.resolve(file));
        }
        // The agent starts only once the artifacts are in place, so the endpoint can come up only
        // from what is stored there.
        OicTestRig.startAgent(dir);
        assertTrue(OicTestRig.waitFor(dir.resolve("files/echo")));

        Files.write(dir.resolve("files/echo/order.xml"),
                    "<order xmlns=\"http://example.com/Order\">1</order>".getBytes("UTF-8"));
        assertTrue(OicTestRig.waitFor(dir.resolve("files/echo/reply/order.xml")));
    }
}
