/*
 * Receive-only channel bound to the destination "CPI_SAAS_COMMAND_CHANNEL". Its constructors pass
 * a URI, a connection factory or a ready connection to AbstractInboundChannel before setting the
 * name.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.logging.Logger;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;

public class CommandInboundChannelImpl extends AbstractInboundChannel{
    private static final Logger LOGGER =
        Logger.getLogger(CommandInboundChannelImpl.class.getName());


    public CommandInboundChannelImpl(OmcsMessagingServiceURI omcsMessagingServiceURI) {
        super(omcsMessagingServiceURI);
        setDestinationName("CPI_SAAS_COMMAND_CHANNEL");
    }
    public CommandInboundChannelImpl(OmcsMessagingServiceURI omcsMessagingServiceURI,String namespace) {
        super(omcsMessagingServiceURI,namespace);
        setDestinationName("CPI_SAAS_COMMAND_CHANNEL");
    }

    public CommandInboundChannelImpl(OmcsConnectionFactory omcsConnectionFactory) {
        super(omcsConnectionFactory);
        setDestinationName("CPI_SAAS_COMMAND_CHANNEL");
    }

    public CommandInboundChannelImpl(OmcsConnection omcsConnection) {
        // With a ready connection no namespace prefix applies, so the destination is exactly
        // "CPI_SAAS_COMMAND_CHANNEL", and stop leaves the connection open.
        super(omcsConnection);
        setDestinationName("CPI_SAAS_COMMAND_CHANNEL");
    }
}
