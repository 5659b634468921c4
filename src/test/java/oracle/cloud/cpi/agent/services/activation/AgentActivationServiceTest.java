/*
 * Builds an activation context pointing at an artifacts zip, then drives the factory's activation
 * service and a repository through activation, listing, fetching, agent association and
 * deactivation. It also checks that a context missing a key is refused and that a missing zip
 * fails without leaving metadata behind. The oic.stub.home property is pointed at the class's
 * temporary folder before any test runs.
 */
package oracle.cloud.cpi.agent.services.activation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.cloud.connectivity.rest.AgentArtifactsResourceBean;
import oracle.cloud.cpi.agent.OicTestRig;
import oracle.cloud.cpi.agent.services.repository.AgentRepositoryServiceImpl;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgentActivationServiceTest {

    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    @BeforeClass
    public static void setStubHome() {
        System.setProperty("oic.stub.home", HOME.getRoot().getPath());
    }

    @Test
    public void activateListFetchAndDeactivate() throws Exception {
        // A zip with one entry, ReadOrders.jca, stands in for the artifacts that WSDL_LOCATION
        // points at.
        File zip = HOME.newFile("ReadOrders.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ReadOrders.jca"));
            out.write("<adapter-config name=\"ReadOrders\"/>".getBytes(StandardCharsets.UTF_8));
        }
        AgentActivationService service = AgentActivationServiceFactory.getInstance().getAgentActivationServiceInstance();
        AgentRepositoryServiceImpl repository = new AgentRepositoryServiceImpl();
        AgentActivationContext context = context(zip);
        service.activate(context);
        String first = ActivationIDCache.INSTANCE.getActivationID("G1", "ORDERS", "ReadOrders");
        // Activating the same context a second time keeps one metadata entry but gives it a new
        // activation ID, and the cache then returns that new ID in place of the first.
        service.activate(context);

        List<AgentArtifactsResourceBean> metadata = repository.getArtifactsMetadata("G1");
        assertEquals(1, metadata.size());
        String id = metadata.get(0).getActivationID();
        assertNotEquals(first, id);
        assertEquals(id, ActivationIDCache.INSTANCE.getActivationID("G1", "ORDERS", "ReadOrders"));
        assertEquals("ORDERS ReadOrders inbound", metadata.get(0).getFlowName() + " " + metadata.get(0).getEndpoint()
                     + " " + metadata.get(0).getDirection());

        File fetched = repository.getActivationArtifacts(id);
        // The fetched file matches the zip byte for byte. Deleting it must succeed, so
        // getActivationArtifacts returns a file that exists on disk.
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(fetched.toPath()));
        assertTrue(fetched.delete());

        assertTrue(repository.persistAgentActivationMetadata("G1", "agent-1", id));
        // Persisting associates agent-1 with the activation once, and deleting takes the count
        // back to 0.
        assertEquals(1, OicTestRig.associations(id));
        assertTrue(repository.deleteAgentActivationMetadata("G1", "agent-1", id));
        assertEquals(0, OicTestRig.associations(id));

        service.deactivate(context);
        // After deactivation no metadata remains for G1.
        assertTrue(repository.getArtifactsMetadata("G1").isEmpty());
    }

    @Test
    public void missingContextKeyIsRefused() throws Exception {
        AgentActivationContext context = context(HOME.newFile("empty.zip"));
        // The key is removed from the map that getContext returns, and the refusal below shows
        // that this change reaches the context itself.
        context.getContext().remove("WSDL_NAME");
        try {
            AgentActivationServiceFactory.getInstance().getAgentActivationServiceInstance().activate(context);
            fail("activated without WSDL_NAME");
        } catch (AgentActivationException e) {
            assertEquals("Agent Activation Context property WSDL_NAME cannot be null or empty.", e.getMessage());
        }
    }

    @Test
    public void missingArtifactsZipFailsTheActivation() throws Exception {
        try {
            AgentActivationServiceFactory.getInstance().getAgentActivationServiceInstance()
                .activate(context(new File(HOME.getRoot(), "missing.zip")));
            fail("activated without the artifacts zip");
        } catch (AgentActivationException e) {
            // No metadata for G1 may remain after the failure. The other test that activates in G1
            // deactivates at its end, so this check does not depend on which test runs first.
            assertTrue(new AgentRepositoryServiceImpl().getArtifactsMetadata("G1").isEmpty());
        }
    }

    private static AgentActivationContext context(File zip) {
        AgentActivationContext context = AgentActivationServiceFactory.getInstance().getAgentActivationContext();
        context.setContextObject("COMPOSITE_NAME", "ORDERS");
        context.setContextObject("AGENT_GROUP", "G1");
        context.setContextObject("ENDPOINT_NAME", "ReadOrders");
        context.setContextObject("WSDL_LOCATION", zip.toURI().toString());
        context.setContextObject("WSDL_NAME", "ReadOrders.wsdl");
        context.setContextObject("DIRECTION", "I");
        return context;
    }
}
