/* Stand-in for the Oracle Messaging Cloud Service that the OIC server and the agent share on the OMCS transport: an
   ActiveMQ broker on 127.0.0.1 (non-persistent, its temporary files under <oic.stub.home>/broker), which the messaging
   client stand-in (oracle.cloud.messaging.client) hands JMS on to. It accepts only the stand-in's user. Started by the
   OIC stand-in, it also gives the cloud side its domain home (domain.home, default <oic.stub.home>) and writes the
   cloud side's messaging settings (omcsHost, omcsPort, omcsUser, omcsPassword) into
   <domain.home>/resources/CpiAgent.properties, where CpiConfigEnum reads them.
   Settings (system properties): oic.stub.jms.port (61616; 0 takes a free port), oic.stub.user (oicuser),
   oic.stub.password (welcome1), oic.stub.home (target/oic-stub), domain.home. */
package stubs.oic;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.command.ConnectionInfo;

public final class MessagingBroker {

    private static final Logger LOGGER = Logger.getLogger(MessagingBroker.class.getName());

    private static BrokerService broker;
    private static int port;

    private MessagingBroker() {
    }

    /**
     * Starts the broker, once per process, and writes the cloud side's messaging settings.
     *
     * @return the broker's port
     */
    public static synchronized int start() throws Exception {
        if (broker != null) {
            return port;
        }
        String user = System.getProperty("oic.stub.user", "oicuser");
        String password = System.getProperty("oic.stub.password", "welcome1");
        BrokerService service = new BrokerService();
        service.setBrokerName("oic-stub");
        service.setPersistent(false);
        service.setUseJmx(false);
        service.setDataDirectoryFile(new File(System.getProperty("oic.stub.home", "target/oic-stub"), "broker"));
        service.setPlugins(new BrokerPlugin[] {next -> new BrokerFilter(next) {
            @Override
            public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
                if (!user.equals(info.getUserName()) || !password.equals(info.getPassword())) {
                    throw new SecurityException("User name [" + info.getUserName() + "] or password is invalid.");
                }
                super.addConnection(context, info);
            }
        }});
        TransportConnector connector =
            service.addConnector("tcp://127.0.0.1:" + Integer.getInteger("oic.stub.jms.port", 61616));
        service.start();
        service.waitUntilStarted();
        broker = service;
        port = connector.getConnectUri().getPort();
        Path settings = Paths.get(domainHome(), "resources", "CpiAgent.properties");
        Properties props = new Properties();
        if (Files.exists(settings)) {
            try (InputStream in = Files.newInputStream(settings)) {
                props.load(in);
            }
        }
        props.setProperty("omcsHost", "127.0.0.1");
        props.setProperty("omcsPort", String.valueOf(port));
        props.setProperty("omcsUser", user);
        props.setProperty("omcsPassword", password);
        Files.createDirectories(settings.getParent());
        try (OutputStream out = Files.newOutputStream(settings)) {
            props.store(out, "Cloud side settings, written by the OIC stand-in");
        }
        LOGGER.log(Level.INFO, "Messaging service (ActiveMQ broker) listening on tcp://127.0.0.1:{0,number,#}", port);
        return port;
    }

    public static synchronized int getPort() {
        return port;
    }

    /**
     * @return the cloud side's domain home: the setting domain.home, which defaults to the stand-in's home
     */
    public static String domainHome() {
        if (System.getProperty("domain.home") == null) {
            System.setProperty("domain.home", System.getProperty("oic.stub.home", "target/oic-stub"));
        }
        return System.getProperty("domain.home");
    }
}
