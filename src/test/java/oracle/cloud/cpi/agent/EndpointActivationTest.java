package oracle.cloud.cpi.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import oracle.cloud.cpi.agent.services.activation.ActivationIDCache;
import oracle.cloud.cpi.agent.services.activation.AgentActivationContext;
import oracle.cloud.cpi.agent.services.activation.AgentActivationService;
import oracle.cloud.cpi.agent.services.activation.AgentActivationServiceFactory;
import oracle.cloud.cpi.agent.transport.AQRuntimeConsumerManager;
import oracle.cloud.cpi.agent.transport.aq.AQConnection;
import oracle.cloud.cpi.agent.transport.aq.AQConnectionFactory;
import oracle.cloud.cpi.agent.transport.aq.CpiAQException;
import oracle.cloud.cpi.agent.transport.aq.CpiRetriableAQException;
import oracle.cloud.cpi.agent.transport.aq.DSPoolAQConnectionFactory;
import oracle.cloud.cpi.agent.transport.aq.PoolAQConnectionFactory;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessageImpl;
import oracle.tip.adapter.api.callout.redirect.CloudRedirectionListener;
import oracle.tip.adapter.api.record.XMLRecord;
import oracle.tip.adapter.fw.common.CloudRedirectionCalloutFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Endpoint activation, deactivation and runtime messages (inbound, request-response, outbound) on the sample file
 * endpoints.
 */
public class EndpointActivationTest {

    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    /**
     * The echo test looks for "42 widgets" in its reply, so that text must stay in the payload.
     */
    private static final String ORDER = "<order xmlns=\"http://example.com/Order\">42 widgets</order>";

    private static Path dir;
    /**
     * The agent data home, where activated endpoints keep their artifacts.
     */
    private static Path data;

    @BeforeClass
    public static void start() throws Exception {
        dir = DIR.getRoot().toPath();
        OicTestRig.startAgent(dir);
        // Asked only after startAgent has set cloud.cpi.agent.home and started the agent.
        data = Paths.get(CpiUtils.getAgentDataHome());
    }

    private static CpiSaasAgent saasAgent() {
        return CpiSaasAgentFactory.getInstance().createCpiSaasAgent(OicTestRig.GROUP);
    }

    /**
     * Uses the same composite ORDERS that sampleEndpoint puts in its headers, together with the
     * caller's endpoint name and id, so both refer to one endpoint.
     */
    private static Object postActivate(String activationId, String endpoint) {
        Properties props = new Properties();
        props.setProperty("ACTIVATION_ID", activationId);
        props.setProperty("COMPOSITE_NAME", "ORDERS");
        props.setProperty("ENDPOINT_NAME", endpoint);
        return saasAgent().postActivate(props);
    }

    private static long integrationMessages() throws Exception {
        Path received = dir.resolve("oic").resolve("integration");
        if (!Files.isDirectory(received)) {
            return 0;
        }
        try (Stream<Path> files = Files.list(received)) {
            return files.count();
        }
    }

    @Test
    public void activationStoresTheArtifacts() throws Exception {
        assertEquals("success", saasAgent().activateInbound(OicTestRig.sampleEndpoint(dir, "ReadFile", "101")));
        // Inbound artifacts are stored under the activation id plus "!i"; all three files (jca,
        // wsdl and schema) must be there.
        Path stored = data.resolve("101!i");
        assertTrue(Files.exists(stored.resolve("ReadFile.jca")));
        assertTrue(Files.exists(stored.resolve("ReadFile.wsdl")));
        assertTrue(Files.exists(stored.resolve("Order.xsd")));
    }

    @Test
    public void postActivatedEndpointPostsFilesToTheCloud() throws Exception {
        saasAgent().activateInbound(OicTestRig.sampleEndpoint(dir, "ReadFile", "102"));
        // postActivate follows activateInbound before any file is dropped into files/in.
        assertEquals("success", postActivate("102", "ReadFile"));
        // The count is taken before the file is written, since earlier tests may already have
        // posted to the same folder.
        long before = integrationMessages();
        Path file = Files.write(dir.resolve("files/in/order.xml"), ORDER.getBytes("UTF-8"));
        // Polls every 100 ms for at most 200 rounds (20 s) while the file is still there or no new
        // message has arrived. The wait ends only when both have happened.
        for (int i = 0; i < 200 && (Files.exists(file) || integrationMessages() == before); i++) {
            Thread.sleep(100);
        }
        // One file gives exactly one new message.
        assertEquals(before + 1, integrationMessages());
    }

    @Test
    public void requestGetsTheCloudsAnswer() throws Exception {
        saasAgent().activateInbound(OicTestRig.sampleEndpoint(dir, "EchoFile", "103"));
        postActivate("103", "EchoFile");
        Files.write(dir.resolve("files/echo/order.xml"), ORDER.getBytes("UTF-8"));
        // The echo endpoint writes its answer under reply, using the input file's name.
        Path reply = dir.resolve("files/echo/reply/order.xml");
        assertTrue(OicTestRig.waitFor(reply));
        String answer = new String(Files.readAllBytes(reply), "UTF-8");
        assertTrue(answer, answer.contains("<reply>") && answer.contains("42 widgets"));
    }

    @Test
    public void requestAnsweredWithNoRecordGetsNoAnswer() throws Exception {
        // Registers a listener for id 107 straight on the redirection callout, so no endpoint is
        // activated. Its onRequest answers null.
        CloudRedirectionCalloutFactory.INSTANCE.getCloudRedirectionCallout("107").setMessageListener(
            new CloudRedirectionListener() {
                @Override
                public void onMessage(XMLRecord record) {
                }

                @Override
                public XMLRecord onRequest(XMLRecord record) {
                    return null;
                }
            });
        JcaCpiMessage request = new JcaCpiMessageImpl();
        request.getHeaders().put("ACTIVATION_ID", "107");
        request.setData(ORDER);
        // The request goes directly through CpiAgentImpl.request, and the listener's null record
        // surfaces as a null result.
        assertNull(((CpiAgentImpl) CpiAgentFactory.INSTANCE.createCpiAgent()).request(request));
    }

    @Test
    public void deactivationStopsTheEndpointAndRemovesItsEntry() throws Exception {
        JcaCpiMessage endpoint = OicTestRig.sampleEndpoint(dir, "ReadFile", "104");
        saasAgent().activateInbound(endpoint);
        postActivate("104", "ReadFile");
        assertEquals("success", saasAgent().deactivateInbound(endpoint));
        // After deactivation the "!i" folder for 104 is removed from the data home.
        assertFalse(Files.exists(data.resolve("104!i")));
    }

    @Test
    public void outboundInvocationAnswersOrFaults() throws Exception {
        JcaCpiMessage endpoint = OicTestRig.sampleEndpoint(dir, "WriteFile", "105");
        // WriteFile is outbound, so it is activated with activate and not activateInbound.
        assertEquals("success", saasAgent().activate(endpoint));
        JcaCpiMessage request = new JcaCpiMessageImpl();
        request.getHeaders().put("ACTIVATION_ID", "105");
        request.setData(ORDER);
        // The synchronous call answers the payload it wrote, unchanged.
        assertEquals(ORDER, ((JcaCpiMessage) saasAgent().syncReqRes(request)).getData());
        assertEquals("success", saasAgent().executeSyncRequestNoResponse(request));
        // The synchronous and the one-way call each write one file, so files/out holds two.
        assertEquals(2, new File(dir.toFile(), "files/out").list().length);

        // An ordinary file named blocked means no folder can be created under files/blocked.
        Files.write(dir.resolve("files/blocked"), new byte[0]);
        Path jca = dir.resolve("endpoints/WriteFile.jca");
        // Rewrites the jca in place so that the output folder points under that file;
        // sampleEndpoint copies it afresh on each call, so later tests get the original.
        Files.write(jca, new String(Files.readAllBytes(jca), "UTF-8").replace("files/out", "files/blocked/out")
            .getBytes("UTF-8"));
        // Activating again makes the agent use the changed jca.
        saasAgent().activate(endpoint);
        Object fault = ((JcaCpiMessage) saasAgent().syncReqRes(request)).getData();
        // The write failure comes back as the response data, a FileSystemException object, not as
        // a thrown exception.
        assertTrue(String.valueOf(fault), fault instanceof java.nio.file.FileSystemException);
    }

    @Test
    public void syncActivatesWhatTheCloudListsAndDropsTheRest() throws Exception {
        Path zip = dir.resolve("ReadFile.zip");
        // The id "unused" only fills the context here; the id the repository assigns is read from
        // ActivationIDCache after activate.
        JcaCpiMessage endpoint = OicTestRig.sampleEndpoint(dir, "ReadFile", "unused");
        // Packs the three ReadFile artifacts into the single zip that WSDL_LOCATION points to.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) {
            for (String file : new String[] {"ReadFile.jca", "ReadFile.wsdl", "Order.xsd"}) {
                out.putNextEntry(new java.util.zip.ZipEntry(file));
                out.write(Files.readAllBytes(dir.resolve("endpoints").resolve(file)));
            }
        }
        AgentActivationService repository = AgentActivationServiceFactory.getInstance().getAgentActivationServiceInstance();
        AgentActivationContext context = AgentActivationServiceFactory.getInstance().getAgentActivationContext();
        for (Object key : endpoint.getHeaders().keySet()) {
            context.setContextObject((String) key, endpoint.getHeaders().get(key));
        }
        context.setContextObject("COMPOSITE_NAME", "SYNCED");
        context.setContextObject("WSDL_LOCATION", zip.toUri().toString());
        context.setContextObject("DIRECTION", "I");
        // Activates in the repository directly, under composite SYNCED and direction I, without
        // any call to the agent.
        repository.activate(context);

        // a file in the place of the endpoint's folder fails the first run; the next one activates it
        String activationId = ActivationIDCache.INSTANCE.getActivationID(OicTestRig.GROUP, "SYNCED", "ReadFile");
        // The file takes the path that the endpoint's folder needs.
        Path blocker = Files.write(data.resolve(activationId + "!i"), new byte[0]);
        new SyncService().run();
        // After the failed run the registry holds no entry at all, so nothing half-activated is
        // kept.
        assertTrue(ActivationRegistry.INSTANCE.get().isEmpty());
        Files.delete(blocker);
        new SyncService().run();
        // The second run registers the activation, stores its jca and records one association for
        // this instance.
        assertEquals(activationId, ActivationRegistry.INSTANCE.get().get(0).getActivationId());
        assertTrue(Files.exists(data.resolve(activationId + "!i").resolve("ReadFile.jca")));
        assertEquals(1, OicTestRig.associations(activationId));

        repository.deactivate(context);
        // After deactivation in the repository, the next run drops the endpoint. The folder may go
        // later, so its removal is polled, and no association row remains.
        new SyncService().run();
        assertTrue(OicTestRig.waitForAbsence(data.resolve(activationId + "!i")));
        assertEquals(0, OicTestRig.associations(activationId));
    }

    /**
     * The timeout ends the test if a pool waits when full instead of throwing.
     */
    @Test(timeout = 10000)
    public void aFullConnectionPoolEndsABoundedRetry() throws Exception {
        for (AQConnectionFactory factory : new AQConnectionFactory[] {DSPoolAQConnectionFactory.getInstance(),
                                                                      PoolAQConnectionFactory.getInstance()}) {
            List<AQConnection> held = new ArrayList<AQConnection>();
            try {
                // Takes connections until the pool reports it is full with
                // CpiRetriableAQException.
                while (true) {
                    held.add(factory.getConnection());
                }
            } catch (CpiRetriableAQException full) {
                try {
                    factory.getConnectionWithRetry(3, 0);
                    fail("a connection beyond the pool's limit");
                } catch (CpiAQException expected) {
                    // three tries, then the caller hears of the full pool
                }
            } finally {
                // Every connection taken is given back, even after a failed check, so the second
                // factory and later tests find free pools.
                for (AQConnection connection : held) {
                    factory.releaseConnection(connection);
                }
            }
        }
    }

    @Test
    public void runtimePollerSlotsStayCountedUnderConcurrentPollers() throws Exception {
        AQRuntimeConsumerManager manager = new AQRuntimeConsumerManager();
        Thread[] pollers = new Thread[4];
        for (int i = 0; i < pollers.length; i++) {
            // Four threads each take a slot whenever one is offered and hand it back at once,
            // 200000 times, to put the counter's take and release under contention.
            pollers[i] = new Thread(() -> {
                for (int j = 0; j < 200000; j++) {
                    if (manager.getNumberOfWorkerThreadsThatCanBeStarted() > 0) {
                        manager.threadStopNotification();
                    }
                }
            });
            pollers[i].start();
        }
        for (Thread poller : pollers) {
            poller.join();
        }
        int slots = 0;
        // After the threads end, slots are taken without release until none is left. If the
        // counter stayed consistent, that number equals the limit.
        while (manager.getNumberOfWorkerThreadsThatCanBeStarted() > 0) {
            slots++;
        }
        // CpiUtils.getWorkersThreadCount() (3) pollers at most, less the parent poller
        assertEquals(2, slots);
    }
}
