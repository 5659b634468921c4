/*
 * A synchronous request channel: it serializes a CPI message, sends it over an OMCS connection,
 * and returns the reply produced by the connection's send call. A message goes to the command
 * channel, to the SaaS command channel when isSaasFlag() is set, or to a channel the caller names,
 * with the namespace prefix applied when a prefix is set. start() or connect() must run first to
 * create the connection and a receive session and to enable the channel; close() or stop()
 * destroys the connection. When a context map is set, the bytes are wrapped in a message that
 * carries the map as its headers.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Session;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;
import oracle.cloud.cpi.agent.transport.omcs.SingleOmcsConnectionFactoryFactory;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.omcs.api.CpiOmcsException;
import oracle.cloud.cpi.omcs.api.OmcsCpiMessage;

public class SyncChannelImpl extends AbstractSyncChannel {
    private static final Logger LOGGER = Logger.getLogger(SyncChannelImpl.class.getName());
    private final OmcsMessagingServiceURI msUri;
    private OmcsConnectionFactory omcsConnectionFactory;
    private OmcsConnection omcsConnection;
    /**
     * A raw map set by setContext; when non-null, it becomes the headers of every outgoing
     * message.
     */
    private Map context;
    /**
     * Computed once at construction by CpiUtils.getNamespace; a null prefix means channel names
     * are used without a prefix.
     */
    private String namespacePrefix;

    private Session receiveSession;
    
    public SyncChannelImpl(OmcsMessagingServiceURI uri) {
        this(uri, null);
    }

    public SyncChannelImpl(OmcsMessagingServiceURI uri, String namespace) {
        // This constructor builds its own factory but keeps the given URI rather than the
        // factory's.
        this.omcsConnectionFactory = SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory();
        this.msUri = uri;
        this.namespacePrefix = CpiUtils.getNamespace(namespace);
    }
    
    public SyncChannelImpl(OmcsConnectionFactory omcsConnectionFactory) {
        this(omcsConnectionFactory, null);
    }

    public SyncChannelImpl(OmcsConnectionFactory omcsConnectionFactory, String namespace) {
        this.omcsConnectionFactory = omcsConnectionFactory;
        this.msUri = omcsConnectionFactory.getOmcsMessagingServiceUri();
        this.namespacePrefix = CpiUtils.getNamespace(namespace);
    }

    public void start() throws CpiException {
        try {
            // Any failure from connect, checked or unchecked, is wrapped in CpiException.
            connect();
        } catch (Exception e) {
            throw new CpiException(e);
        }
    }

    public void connect() throws Exception {
        // The channel is enabled only after both the connection and the session exist, so a
        // failure here leaves the disabled flag unchanged.
        this.omcsConnection = omcsConnectionFactory.createOmcsConnection();
        this.receiveSession = omcsConnection.createSession(null);
        setDisabled(false);
    }

    public CpiMessage syncSend(CpiMessage packet) throws CpiOmcsException {
        return syncSend(packet, (String) null);
    }

    /**
     * The timeout argument is not used here.
     */
    public CpiMessage syncSend(CpiMessage packet, int timeout) throws CpiException {
        return syncSend(packet, (String) null);
    }

    /**
     * With no channel name, a SaaS flow targets the SaaS command channel and a non-SaaS flow
     * targets the command channel; a given name is prefixed in either flow. For example, prefix P
     * and name X target P_X.
     */
    public CpiMessage syncSend(CpiMessage packet, String channelName) throws CpiOmcsException {
        byte[] message = AbstractCpiMessage.serialize(packet);
        CpiMessage reply;
        try {
            // The two branches differ only in payload: a message object carrying the context
            // headers, or the raw serialized bytes.
            if (context != null) {
                OmcsCpiMessage<?> byteMsg = omcsConnection.createMessage(null, message);
                byteMsg.setHeaders(context);
                reply = ((isSaasFlag()) ?
                        ((channelName == null) ?
                                omcsConnection.send(null, getSaasCommandChannelName(), byteMsg, null, true) : omcsConnection.send(null, getChannelNameWithPrefix(channelName), byteMsg, null, true))
                        //Not a SAAS flow
                        : (channelName == null) ? omcsConnection.send(null, getCommandChannelName(), byteMsg, null, true):
                        omcsConnection.send(null, getChannelNameWithPrefix(channelName), byteMsg, null, true));
            } else {
                reply = ((isSaasFlag()) ? ((channelName == null) ? omcsConnection.send(null, getSaasCommandChannelName(), message, null, true) : omcsConnection.send(null, getChannelNameWithPrefix(channelName), message, null, true))
                        : (channelName == null) ? omcsConnection.send(null, getCommandChannelName(), message, null, true) :
                        omcsConnection.send(null, getChannelNameWithPrefix(channelName), message, null, true));
            }
        } catch (CpiOmcsException ex) {
            // Every send failure is logged at SEVERE and rethrown; a JMS IllegalStateException
            // cause also disables the channel.
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            if (ex.getCause() != null && (ex.getCause() instanceof javax.jms.IllegalStateException)) {
                LOGGER.log(Level.WARNING, "Disabling outbound channel {0} due to error {1}", new Object[]{this, ex.getCause().getMessage()});
                this.setDisabled(true);
            }
            throw ex;
        }
        return reply;
    }

    /**
     * Returns null for a null name; otherwise it returns the name itself, or prefix_name when a
     * prefix is set.
     */
    private String getChannelNameWithPrefix(String name) {
        String pfxName = null;
        if (name != null) {
            if (namespacePrefix == null) {
                pfxName = name;
            } else {
                pfxName = namespacePrefix + "_" + name;
            }
        }
        return pfxName;
    }


    /**
     * With prefix P this gives P_CPI_SAAS_COMMAND_CHANNEL; getCommandChannelName below builds the
     * same form for CPI_COMMAND_CHANNEL.
     */
    private String getSaasCommandChannelName() {
        if (namespacePrefix == null) {
            return "CPI_SAAS_COMMAND_CHANNEL";
        }
        return new StringBuilder().append(namespacePrefix).append("_").append("CPI_SAAS_COMMAND_CHANNEL").toString();
    }

    private String getCommandChannelName() {
        if (namespacePrefix == null) {
            return "CPI_COMMAND_CHANNEL";
        }
        return new StringBuilder().append(namespacePrefix).append("_").append("CPI_COMMAND_CHANNEL").toString();
    }

    public void setContext(Map props) {
        this.context = props;
    }

    /**
     * Destroys the connection through the factory; a failure is logged rather than thrown, and the
     * disabled flag is not changed.
     */
    public void close() {
        try {
            if (omcsConnectionFactory != null) {
                omcsConnectionFactory.destroyOmcsConnection(omcsConnection);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public void stop() {
        close();
    }
    
}
