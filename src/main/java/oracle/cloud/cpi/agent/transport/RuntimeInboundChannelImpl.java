/*
 * An inbound channel bound to the fixed destination name CPI_RUNTIME_REQ_RES_CHANNEL. Each
 * constructor hands its connection source (a messaging URI with an optional namespace, a
 * connection factory, or a connection) to AbstractInboundChannel and then sets that name; the
 * one-argument URI constructor passes a null namespace.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.logging.Logger;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;

public class RuntimeInboundChannelImpl extends AbstractInboundChannel {
    private static final Logger LOGGER = Logger.getLogger(RuntimeInboundChannelImpl.class.getName());

    public RuntimeInboundChannelImpl(OmcsMessagingServiceURI omcsMessagingServiceURI) {
        // The name is set after super() returns, so it replaces any name the parent constructor
        // may have set.
        super(omcsMessagingServiceURI, null);
        this.setDestinationName("CPI_RUNTIME_REQ_RES_CHANNEL");
    }

    public RuntimeInboundChannelImpl(OmcsMessagingServiceURI omcsMessagingServiceURI, String namespace) {
        super(omcsMessagingServiceURI, namespace);
        this.setDestinationName("CPI_RUNTIME_REQ_RES_CHANNEL");
    }

    public RuntimeInboundChannelImpl(OmcsConnectionFactory omcsConnectionFactory) {
        super(omcsConnectionFactory);
        this.setDestinationName("CPI_RUNTIME_REQ_RES_CHANNEL");
    }

    public RuntimeInboundChannelImpl(OmcsConnection omcsConnection) {
        super(omcsConnection);
        this.setDestinationName("CPI_RUNTIME_REQ_RES_CHANNEL");
    }
}
