/*
 * Lazily created singleton that picks a channel implementation for a backend: when isAQBackend is
 * true it builds the AQ variant, otherwise the OMCS variant. The caller must pass a connection
 * factory of the matching concrete type, because each branch casts it and a mismatch throws
 * ClassCastException. Each call builds a new channel; only the factory itself is kept.
 */
package oracle.cloud.cpi.agent.transport;

import oracle.cloud.cpi.agent.transport.aq.AQConnectionFactory;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;

public class ChannelFactory {

    private static ChannelFactory instance;

    private ChannelFactory() {
    }

    public static ChannelFactory getInstance() {
        if (instance == null) {
            instance = new ChannelFactory();
        }
        return instance;
    }

    public AbstractSyncChannel getSyncChannel(CpiConnectionFactory cpiConnectionFactory, String transporterId,
                                              boolean isAQBackend) {
        if(isAQBackend) {
            return new AQChannel((AQConnectionFactory) cpiConnectionFactory,transporterId);
        }else {
            return new SyncChannelImpl((OmcsConnectionFactory) cpiConnectionFactory,transporterId);
        }
    }

    public AbstractInboundChannel getInboundChannel(CpiConnectionFactory cpiConnectionFactory, String transporterId,
                                                    String destinationName, boolean isAQBackend) {
        if(isAQBackend) {
            return new AQInboundChannelImpl((AQConnectionFactory) cpiConnectionFactory,transporterId,destinationName);
        }else {
            return new InboundChannelImpl((OmcsConnectionFactory) cpiConnectionFactory,transporterId,destinationName);
        }
    }

    public AbstractChannel getOutboundChannel(CpiConnectionFactory cpiConnectionFactory, String transporterId,
                                              boolean isAQBackend) {
        if(isAQBackend) {
            return new AQOutboundChannelImpl((AQConnectionFactory) cpiConnectionFactory,transporterId);
        }else {
            // The OMCS outbound channel takes only the connection factory; transporterId is not
            // passed on in this branch.
            return new OutboundChannelImpl((OmcsConnectionFactory) cpiConnectionFactory);
        }
    }

}
