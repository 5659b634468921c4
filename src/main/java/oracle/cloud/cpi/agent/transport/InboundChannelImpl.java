/*
 * Inbound channel bound to one destination name, set once at construction over each connection
 * source the base class supports: a messaging URI, a URI with namespace, a connection factory, a
 * factory with namespace, or an existing connection.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.logging.Logger;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;

public class InboundChannelImpl extends AbstractInboundChannel {

    private static final Logger LOGGER = Logger.getLogger(InboundChannelImpl.class.getName());

    public InboundChannelImpl(OmcsMessagingServiceURI omcsMessagingServiceURI, String destinationName) {
        super(omcsMessagingServiceURI);
        setDestinationName(destinationName);
    }

    public InboundChannelImpl(OmcsMessagingServiceURI omcsMessagingServiceURI, String namespace, String destinationName) {
        super(omcsMessagingServiceURI, namespace);
        setDestinationName(destinationName);
    }

    public InboundChannelImpl(OmcsConnectionFactory omcsConnectionFactory, String destinationName) {
        super(omcsConnectionFactory);
        setDestinationName(destinationName);
    }

    public InboundChannelImpl(OmcsConnectionFactory omcsConnectionFactory, String namespace, String destinationName) {
        super(omcsConnectionFactory, namespace);
        setDestinationName(destinationName);
    }

    /**
     * The only constructor that reuses an existing connection, and it has no namespace variant.
     */
    public InboundChannelImpl(OmcsConnection omcsConnection, String destinationName) {
        super(omcsConnection);
        setDestinationName(destinationName);        
    }
    
    /**
     * Both receive overrides delegate to AbstractInboundChannel unchanged and add no behaviour of
     * their own.
     */
    @Override
    public CpiMessage receive() throws CpiException {
        return super.receive();
    }
    
    @Override
    public CpiMessage receive(String destinationName) throws CpiException {
        return super.receive(destinationName);
    }
}
