/*
 * Wraps a message consumer for one named destination into a receive-only channel. The constructor
 * fixes where connections come from. With a connection factory, start opens a connection and stop
 * destroys it; with a ready connection, the channel uses it but never destroys it. start (or
 * connect) must run before receiving, and before commit or rollback have any effect, because the
 * consumer only exists after it. Subclasses pick the destination with setDestinationName, and the
 * namespace prefix set in the constructor is prepended each time the name is read. All send
 * operations throw UnsupportedOperationException.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.agent.transport.omcs.SingleOmcsConnectionFactoryFactory;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.omcs.api.ConsumeOptions;

public abstract class AbstractInboundChannel extends AbstractChannel{

    private static final Logger LOGGER =
        Logger.getLogger(AbstractInboundChannel.class.getName());
    /**
     * Bare destination name without the namespace prefix; subclasses set it after the super
     * constructor returns, so it is null while any constructor here runs.
     */
    private String destinationName;

    private OmcsConnectionFactory omcsConnectionFactory;
    private OmcsConnection omcsConnection;
    /**
     * Created anew by each start and null before the first one, which is why commit, rollback,
     * stop and setAllowTransactionControl check it.
     */
    private CpiMessageConsumer channelConsumer;
    private OmcsMessagingServiceURI messagingServiceURI;

    /**
     * Stays null only with the connection-only constructor, in which case getDestinationName
     * returns the bare name.
     */
    private String namespacePrefix;
    private volatile boolean isStarted;
    /**
     * Kept here as well as in the consumer, so a value set before start is applied when start
     * creates the consumer.
     */
    private volatile boolean allowTransactionControl;
    private ConsumeOptions customOptions;

    protected AbstractInboundChannel() {
        super();
    }

    protected AbstractInboundChannel(OmcsMessagingServiceURI omcsMessagingServiceURI) {
        this(omcsMessagingServiceURI,null);
    }

    protected AbstractInboundChannel(OmcsMessagingServiceURI omcsMessagingServiceURI,String namespace) {
        // Delegates to the factory constructor so this channel owns its connections, then replaces
        // the URI and namespace that constructor set.
        this(SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory());
        this.messagingServiceURI = omcsMessagingServiceURI;
        this.namespacePrefix = CpiUtils.getNamespace(namespace);
    }

    protected AbstractInboundChannel(OmcsConnectionFactory omcsConnectionFactory) {
        super();
        this.omcsConnectionFactory = omcsConnectionFactory;
        messagingServiceURI =
                omcsConnectionFactory.getOmcsMessagingServiceUri();
        this.namespacePrefix = CpiUtils.getNamespace(null);
    }

    protected AbstractInboundChannel(OmcsConnectionFactory omcsConnectionFactory,String namespace) {
        super();
        this.omcsConnectionFactory = omcsConnectionFactory;
        messagingServiceURI =
                omcsConnectionFactory.getOmcsMessagingServiceUri();
        this.namespacePrefix = CpiUtils.getNamespace(namespace);

    }

    protected AbstractInboundChannel(OmcsConnectionFactory omcsConnectionFactory,ConsumeOptions customOptions) {
        super();
        this.omcsConnectionFactory = omcsConnectionFactory;
        messagingServiceURI =
                omcsConnectionFactory.getOmcsMessagingServiceUri();
        this.namespacePrefix = CpiUtils.getNamespace(null);
        this.customOptions = customOptions;
    }

    protected AbstractInboundChannel(OmcsConnection omcsConnection) {
        super();
        // No factory is kept, so start reuses this connection and stop leaves it open;
        // messagingServiceURI and namespacePrefix stay null.
        this.omcsConnection = omcsConnection;
    }

    protected OmcsConnectionFactory getOmcsConnectionFactory() {
        return omcsConnectionFactory;
    }

    @Override
    public void start() throws CpiException {
        if (omcsConnectionFactory != null) {
            // Each start opens a new connection when a factory is present; otherwise the
            // connection given at construction is used.
            omcsConnection = omcsConnectionFactory.createOmcsConnection();
        }
        channelConsumer =
                CpiMessageConsumerFactory.getInstance().createCpiMessageConsumer(omcsConnection,
                                                                                 getDestinationName());
        // Set before initialize so the consumer starts in the caller's commit mode.
        channelConsumer.setAllowCommitByCaller(allowTransactionControl);
        if(customOptions!=null) {
            channelConsumer.initialize(customOptions);
        }else {
            channelConsumer.initialize();
        }
        // Reached only if initialize returned normally; a thrown CpiException leaves isStarted
        // false.
        isStarted = true;
        LOGGER.log(Level.INFO, "Started channel for destination {0}", getDestinationName());

    }

    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void connect() throws CpiException {
        start();
    }

    public CpiMessage receiveSync() throws CpiException {
        // Throws NullPointerException if start has not run, since channelConsumer is still null.
        return channelConsumer.receiveSync();
    }

    @Override
    public CpiMessage receive() throws CpiException {
        return receiveSync();
    }

    @Override
    public CpiMessage receive(String destinationName) throws CpiException {
        // The argument is ignored; the channel always reads from its own destination.
        return receiveSync();
    }

    public String getDestinationName() {
        if (namespacePrefix != null) {
            // For example, prefix "ns1" and name "CPI_RUNTIME_CHANNEL" give
            // "ns1_CPI_RUNTIME_CHANNEL".
            return namespacePrefix + "_" + destinationName;
        }
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        // Does not affect a consumer already created; the new name is used from the next start.
        this.destinationName = destinationName;
    }

    @Override
    public void stop() {
        LOGGER.log(Level.INFO, "Stopping channel for destination {0}", getDestinationName());
        // Cleared first so isStarted reports false even if shutdown fails.
        isStarted = false;
        try {
            if (channelConsumer != null) {
                channelConsumer.shutdown();
            }
        } catch (CpiException e) {
            // the connection is still released below
        }finally {
            // Only a factory-created connection is destroyed; one passed into the constructor
            // stays with the caller.
            if(omcsConnectionFactory != null) {
                try {
                    omcsConnectionFactory.destroyOmcsConnection(omcsConnection);
                } catch (CpiException e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        }

    }

    @Override
    public void close() {
        this.stop();
    }

    public void commit() {
        // Does nothing unless the caller enabled transaction control and the channel has been
        // started.
        if(allowTransactionControl && (channelConsumer != null)) {
            channelConsumer.commitReceive(allowTransactionControl);
        }
    }

    public void rollback() {
        if (allowTransactionControl && (channelConsumer != null)) {
            channelConsumer.rollbackReceive(allowTransactionControl);
        }
    }

    public boolean isAllowTransactionControl() {
        return allowTransactionControl;
    }

    public void setAllowTransactionControl(boolean allowTransactionControl) {
        this.allowTransactionControl = allowTransactionControl;
        // Also pushes the new mode to a live consumer so it takes effect without a restart.
        if (channelConsumer != null) {
            channelConsumer.setAllowCommitByCaller(allowTransactionControl);
        }
    }

    /**
     * Inbound channels are receive-only, so every send variant from here on throws
     * UnsupportedOperationException.
     */
    @Override
    public CpiMessage syncSend(CpiMessage message) throws CpiException {
        throw new UnsupportedOperationException();
    }

    @Override
    public CpiMessage syncSend(CpiMessage message, String channelName) throws CpiException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String send(CpiMessage cpiMessage) throws CpiException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String send(byte[] data, Object dest) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String send(byte[] data, String destinationName) {
        throw new UnsupportedOperationException();
    }
}
