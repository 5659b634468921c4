/*
 * Inbound AQ channel that forwards every operation to an AQChannel built from the connection
 * factory and namespace. receive() without arguments reads from the queue fixed at construction,
 * while receive(String) reads from any named queue. connect wraps any failure in CpiException;
 * start, stop, close and the disabled flag pass straight through to the AQChannel.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.logging.Logger;

import oracle.cloud.cpi.agent.transport.aq.AQConnectionFactory;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;

/**
 * Inbound channel for AQ
 *
 */
public class AQInboundChannelImpl extends AbstractInboundChannel {


    /**
     * Fixed at construction and used only by the no-argument receive.
     */
    private String destinationQueueName = null;

    /**
     * Logger
     */
    private static final Logger LOGGER = Logger.getLogger(AQChannel.class.getName()) ;

    /**
     * AQ Channel
     */
    private AQChannel aqChannel = null;

    public AQInboundChannelImpl(AQConnectionFactory aqConnectionFactory,
                                String namespace,
                                String destinationQueue) {
        aqChannel =  new AQChannel(aqConnectionFactory, namespace);
        this.destinationQueueName = destinationQueue;
    }

    @Override
    public CpiMessage receive() throws CpiException {
        return aqChannel.receive(this.destinationQueueName);
    }

    @Override
    public CpiMessage receive(String destinationName) throws CpiException {
        return aqChannel.receive(destinationName);
    }

    @Override
    public void start() throws CpiException {
        aqChannel.start();

    }

    @Override
    public void connect() throws CpiException {
        // The wrapping lets callers handle a single checked exception type.
        try {
            aqChannel.connect();
        } catch (Exception exp) {
            throw new CpiException(exp);
        }

    }

    @Override
    public void stop() {
        aqChannel.stop();

    }

    @Override
    public void close() {
        aqChannel.close();

    }

    @Override
    public boolean isDisabled() {
        return aqChannel.isDisabled();
    }

    @Override
    public void setDisabled(boolean isDisabled) {
        aqChannel.setDisabled(isDisabled);
    }



}
