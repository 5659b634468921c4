package oracle.cloud.cpi.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import oracle.cloud.connectivity.AgentTransporterServiceType;
import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.agent.framework.RemoteCpiCommand;
import oracle.cloud.cpi.agent.interaction.CpiInteractionType;
import oracle.cloud.cpi.agent.transport.GenericChannel;
import oracle.cloud.cpi.agent.transport.InboundChannelImpl;
import oracle.cloud.cpi.agent.transport.OutboundChannelImpl;
import oracle.cloud.cpi.agent.transport.SyncChannelImpl;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;
import oracle.cloud.cpi.agent.transport.omcs.SingleOmcsConnectionFactoryFactory;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessageImpl;
import oracle.cloud.cpi.common.util.CpiCommonUtils;
import oracle.cloud.cpi.filetransmitter.core.FileTransmitterFactory;
import oracle.cloud.cpi.filetransmitter.core.FileTransmitterOmcsChannel;
import oracle.cloud.cpi.filetransmitter.core.FileTransmitterOmcsChannelFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent on OMCS: the agent group set to OMCS and its interactions, over the stand-in's broker.
 */
public class OmcsTransportTest {

    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    private static Path dir;
    private static Path data;

    @BeforeClass
    public static void start() throws Exception {
        dir = DIR.getRoot().toPath();
        OicTestRig.installSamplePlugin(dir);
        System.setProperty("domain.home", dir.resolve("oic").toString());
        CpiCommonUtils.setAgentTransportTypeToMds(OicTestRig.GROUP, AgentTransporterServiceType.OMCS);
        // The group's type is set before startAgent, so the agent starts already on OMCS.
        OicTestRig.startAgent(dir, "transportType=OMCS");
        data = Paths.get(CpiUtils.getAgentDataHome());
    }

    private static CpiSaasAgent saasAgent() {
        return CpiSaasAgentFactory.getInstance().createCpiSaasAgent(OicTestRig.GROUP);
    }

    @Test
    public void agentOnOmcsAnswersACommand() {
        Properties props = new Properties();
        props.setProperty("AGENT_INSTANCE_ID", OicTestRig.INSTANCE);
        // The health check is addressed to the instance id that startAgent configured; an
        // answering agent reports ACTIVE.
        assertEquals("ACTIVE", ((Properties) saasAgent().healthCheck(props)).getProperty("HEALTH_CHECK"));
    }

    @Test
    public void groupOnOmcsPingsAndActivates() throws Exception {
        Properties props = new Properties();
        props.setProperty("host", "db1");
        assertEquals("ping of sample with {host=db1} and argument ", saasAgent().ping("Sample", props));
        assertEquals("success", saasAgent().activate(OicTestRig.sampleEndpoint(dir, "WriteFile", "201")));
        // Outbound artifacts are stored under the bare id, without the "!i" of inbound folders.
        // They may arrive after the call returns, hence the wait.
        assertTrue(OicTestRig.waitFor(data.resolve("201").resolve("WriteFile.jca")));
    }

    @Test
    public void inboundRequestGetsTheCloudsAnswerOverOmcs() throws Exception {
        saasAgent().activateInbound(OicTestRig.sampleEndpoint(dir, "EchoFile", "203"));
        Properties props = new Properties();
        props.setProperty("ACTIVATION_ID", "203");
        props.setProperty("COMPOSITE_NAME", "ORDERS");
        props.setProperty("ENDPOINT_NAME", "EchoFile");
        // postActivate must succeed before the order file is written to the echo folder.
        assertEquals("success", saasAgent().postActivate(props));
        Files.write(dir.resolve("files/echo/order.xml"), "<order xmlns=\"http://example.com/Order\">3</order>".getBytes("UTF-8"));
        assertTrue(OicTestRig.waitFor(dir.resolve("files/echo/reply/order.xml")));
    }

    @Test
    public void interactionsDeliverArtifactsAndRuntimeMessages() throws Exception {
        JcaCpiMessage endpoint = OicTestRig.sampleEndpoint(dir, "WriteFile", "202");
        // Publishing an ACTIVATION interaction sends the artifacts over the broker; each file is
        // then awaited in the data home.
        assertTrue(saasAgent().createCpiInteraction(CpiInteractionType.ACTIVATION).publish(endpoint));
        for (String file : new String[] {"WriteFile.jca", "WriteFile.wsdl", "Order.xsd"}) {
            assertTrue(file, OicTestRig.waitFor(data.resolve("202").resolve(file)));
        }

        // the agent's runtime channel runs the command a message carries: here a one-way invocation of the endpoint
        JcaCpiMessage request = new JcaCpiMessageImpl();
        request.getHeaders().put("ACTIVATION_ID", "202");
        request.setData("<order xmlns=\"http://example.com/Order\">7 bolts</order>");
        AbstractCpiCommand command = new SyncRequestFaultCommand();
        command.setPayload(request);
        JcaCpiMessage message = new JcaCpiMessageImpl();
        // The command travels as a RemoteCpiCommand in the message's COMMAND header.
        message.getHeaders().put("COMMAND", new RemoteCpiCommand(command));
        assertTrue(saasAgent().createCpiInteraction(CpiInteractionType.RUNTIME).publish(message));
        File out = dir.resolve("files/out").toFile();
        // Waits up to 20 s for the first file; list() returns null while files/out does not exist
        // yet.
        for (int i = 0; i < 200 && (out.list() == null || out.list().length == 0); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, out.list().length);
    }

    @Test
    public void channelsStartFromTheServiceUriOrAGivenConnection() throws Exception {
        // The sync and generic channels make their own connection from the OMCS service URI; each
        // reports itself enabled after connect and is then closed.
        SyncChannelImpl sync = new SyncChannelImpl(new OmcsMessagingServiceURI());
        sync.connect();
        assertFalse(sync.isDisabled());
        sync.close();
        GenericChannel generic = new GenericChannel(new OmcsMessagingServiceURI());
        generic.connect();
        assertFalse(generic.isDisabled());
        generic.close();

        OmcsConnectionFactory factory = SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory();
        OmcsConnection connection = factory.createOmcsConnection();
        try {
            // The outbound and inbound channels share one connection taken from the factory.
            OutboundChannelImpl outbound = new OutboundChannelImpl(connection);
            outbound.connect();
            assertFalse(outbound.isDisabled());
            InboundChannelImpl inbound = new InboundChannelImpl(connection, "TEST_CHANNEL");
            // Transaction control is turned off before connect.
            inbound.setAllowTransactionControl(false);
            inbound.connect();
            assertTrue(inbound.isStarted());
            inbound.close();
        } finally {
            // The shared connection is destroyed through the factory that made it, even when a
            // check fails.
            factory.destroyOmcsConnection(connection);
        }
    }

    @Test
    public void aMessageTheChannelCannotReadStaysOnItsDestination() throws Exception {
        OmcsConnectionFactory factory = SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory();
        OmcsConnection connection = factory.createOmcsConnection();
        // This inbound channel is built from the factory, not from a connection.
        InboundChannelImpl inbound = new InboundChannelImpl(factory, "TEST_UNREADABLE");
        try {
            // The message is sent before the channel connects, so it is the first thing the
            // channel meets.
            connection.send(inbound.getDestinationName(), connection.createMessage(null, "not a bytes message"), null);
            inbound.connect();
            // Both receives must fail on the same message, which shows it stayed on the
            // destination after the first failure.
            for (int i = 0; i < 2; i++) {
                try {
                    inbound.receive();
                    fail("receive " + (i + 1) + " did not meet the unreadable message");
                } catch (RuntimeException e) {
                    // read again after the first failure: the receive was rolled back
                }
            }
        } finally {
            inbound.close();
            factory.destroyOmcsConnection(connection);
        }
    }

    @Test
    public void fileChannelSendsToItsOwnMessagingService() throws Exception {
        FileTransmitterOmcsChannel channel = FileTransmitterOmcsChannelFactory.createFileTransmitterOmcsChannelFactory()
            .createFileTransmitterOmcsChannel("http://127.0.0.1:1/messaging/none", "oicuser", "welcome1");
        JcaCpiMessage artifact = OicTestRig.sampleEndpoint(dir, "WriteFile", "204");
        // The jca location is given as the artifact location to send.
        artifact.getHeaders().put(CpiMessage.ARTIFACT_LOCATION, artifact.getJcaLocation());
        // sendFiles reports the failure by returning false rather than throwing.
        assertFalse(FileTransmitterFactory.createFileTransmitterFactory().createFileTransmitter(channel).sendFiles(artifact));
    }
}
