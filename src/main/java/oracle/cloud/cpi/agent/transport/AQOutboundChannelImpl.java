/*
 * Outbound AQ channel that sends through a wrapped AQChannel. Receiving, synchronous send and send
 * with an Object destination are unsupported and throw UnsupportedOperationException.
 * send(CpiMessage) serializes the message and targets the queue given to setDestinationQueueName,
 * so that setter must run first. send(byte[], String) passes raw bytes to a named queue. Lifecycle
 * calls delegate to the AQChannel, and connect wraps failures in CpiException.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.logging.Logger;

import oracle.cloud.cpi.agent.transport.aq.AQConnectionFactory;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;

public class AQOutboundChannelImpl extends AbstractChannel {



    /**
     * Logger
     */
    private static final Logger LOGGER = Logger.getLogger(AQChannel.class.getName()) ;

    /**
     * AQ Channel
     */
    private AQChannel aqChannel = null;

    /**
     * Name of the destination queue name
     */
    private String destinationQueueName = null;

    public AQOutboundChannelImpl(AQConnectionFactory aqConnectionFactory, String namespace) {
        aqChannel =  new AQChannel(aqConnectionFactory, namespace);
    }

    /**
     * Needed before send(CpiMessage), which reads this field; the field starts as null.
     */
    public void setDestinationQueueName(String destinationQueueName) {
        this.destinationQueueName = destinationQueueName;
    }

    @Override
    public String send(CpiMessage cpiMessage) throws CpiException {
        // Both the serialized bytes and the original message go to AQChannel.send along with the
        // queue name.
        byte[] messageBytes = AbstractCpiMessage.serialize(cpiMessage);
        return aqChannel.send(messageBytes, cpiMessage, this.destinationQueueName);
    }

    /* (not implemented) */
    @Override
    public String send(byte[] data, Object dest) throws CpiException {
        throw new UnsupportedOperationException();
    }


    @Override
    public String send(byte[] data, String destinationName) throws CpiException {
        // Uses the given queue name and ignores destinationQueueName.
        return aqChannel.send(data, destinationName);
    }

    @Override
    public CpiMessage syncSend(CpiMessage message) throws CpiException {
        throw new UnsupportedOperationException();
    }

    @Override
    public CpiMessage syncSend(CpiMessage message, String channelName) throws CpiException {
        throw new UnsupportedOperationException();
    }

    @Override
    public CpiMessage receive() throws CpiException {
        throw new UnsupportedOperationException();
    }

    @Override
    public CpiMessage receive(String destinationName) throws CpiException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void start() throws CpiException {
        aqChannel.start();

    }

    @Override
    public void connect() throws Exception {
        // Any exception, including a CpiException, is wrapped in a new CpiException.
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
