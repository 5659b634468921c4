/*
 * Receive-only channel bound to the destination "CPI_RUNTIME_CHANNEL". Every constructor hands its
 * connection source to AbstractInboundChannel and then sets that name, so receive, commit and stop
 * all behave as in the base class.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.logging.Logger;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;

public class AsyncRuntimeInboundChannelImpl extends AbstractInboundChannel{
    private static final Logger LOGGER =
        Logger.getLogger(AsyncRuntimeInboundChannelImpl.class.getName());

    public AsyncRuntimeInboundChannelImpl(OmcsMessagingServiceURI omcsMessagingServiceURI) {
        // Passing null explicitly gives the same namespace handling as the one-argument base
        // constructor.
        super(omcsMessagingServiceURI,null);
        setDestinationName("CPI_RUNTIME_CHANNEL");
    }

    public AsyncRuntimeInboundChannelImpl(OmcsMessagingServiceURI omcsMessagingServiceURI,String namespace) {
        super(omcsMessagingServiceURI,namespace);
        setDestinationName("CPI_RUNTIME_CHANNEL");
    }

    public AsyncRuntimeInboundChannelImpl(OmcsConnectionFactory omcsConnectionFactory) {
        super(omcsConnectionFactory);
        setDestinationName("CPI_RUNTIME_CHANNEL");
    }


    public AsyncRuntimeInboundChannelImpl(OmcsConnection omcsConnection) {
        super(omcsConnection);
        setDestinationName("CPI_RUNTIME_CHANNEL");
    }
}
