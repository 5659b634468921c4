/*
 * Receive-only channel bound to the destination "CPI_ACTIVATION_CHANNEL", with
 * AbstractInboundChannel's namespace prefix applied when the name is read. Each constructor passes
 * its connection source to the base class and then sets the destination, so start must still run
 * after construction to open the consumer. Unlike its siblings, it also accepts custom
 * ConsumeOptions, which start passes to the consumer's initialize.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.logging.Logger;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.omcs.api.ConsumeOptions;

public class ActivationInboundChannelImpl extends AbstractInboundChannel{
    private static final Logger LOGGER =
        Logger.getLogger(ActivationInboundChannelImpl.class.getName());

    public ActivationInboundChannelImpl(OmcsMessagingServiceURI omcsMessagingServiceURI) {
        super(omcsMessagingServiceURI);
        setDestinationName("CPI_ACTIVATION_CHANNEL");
    }
    public ActivationInboundChannelImpl(OmcsMessagingServiceURI omcsMessagingServiceURI,String namespace) {
        super(omcsMessagingServiceURI,namespace);
        setDestinationName("CPI_ACTIVATION_CHANNEL");
    }

    public ActivationInboundChannelImpl(OmcsConnectionFactory omcsConnectionFactory) {
        super(omcsConnectionFactory);
        setDestinationName("CPI_ACTIVATION_CHANNEL");
    }

    public ActivationInboundChannelImpl(OmcsConnection omcsConnection) {
        super(omcsConnection);
        setDestinationName("CPI_ACTIVATION_CHANNEL");
    }

    public ActivationInboundChannelImpl(OmcsConnectionFactory omcsConnectionFactory,ConsumeOptions customOptions) {
        super(omcsConnectionFactory,customOptions);
        setDestinationName("CPI_ACTIVATION_CHANNEL");
    }


    @Override
    public CpiMessage receive() throws CpiException {
        // Delegates unchanged to the base class, which reads synchronously from this channel's
        // consumer.
        return super.receive();
    }

    @Override
    public CpiMessage receive(String destinationName) throws CpiException {
        // The base class ignores destinationName too, so messages still come from the activation
        // destination.
        return super.receive(destinationName);
    }


}
