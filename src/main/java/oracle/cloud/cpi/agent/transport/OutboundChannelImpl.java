/*
 * Sends CPI messages through one of two paths. If a destination name is configured, it uses a
 * long-lived producer; otherwise it uses a short-lived producer built for the reply Destination
 * carried in the message's RESPONSE_QUEUE header. start() or connect() obtains a connection when a
 * factory is held and creates the long-lived producer; send() picks the path; stop() or close()
 * shuts down the producer and destroys any connection created from the factory. The disabled flag
 * is cleared on start and set when a send fails with a JMS IllegalStateException cause. Receive
 * and synchronous-send calls throw UnsupportedOperationException.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Destination;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.agent.transport.omcs.SingleOmcsConnectionFactoryFactory;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;

public class OutboundChannelImpl extends AbstractChannel {
    private static final Logger LOGGER = Logger.getLogger(OutboundChannelImpl.class.getName());
    private String destinationName;
    private OmcsConnectionFactory omcsConnectionFactory;
    private OmcsConnection omcsConnection;
    private CpiMessageProducer channelProducer;
    private OmcsMessagingServiceURI messagingServiceURI;
    /**
     * Starts true, so the channel counts as disabled until start(); it is volatile so that a flag
     * set during send is seen by other threads.
     */
    private volatile boolean isDisabled = true;

    public OutboundChannelImpl(OmcsMessagingServiceURI omcsMessagingServiceURI) {
        // The URI is assigned after the delegated constructor has run, replacing the value that
        // constructor read from the factory.
        this(SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory());
        this.messagingServiceURI = omcsMessagingServiceURI;
    }

    public OutboundChannelImpl(OmcsConnectionFactory omcsConnectionFactory) {
        this.omcsConnectionFactory = omcsConnectionFactory;
        this.messagingServiceURI = omcsConnectionFactory.getOmcsMessagingServiceUri();
    }

    /**
     * With a caller-supplied connection there is no factory, so start() reuses this connection,
     * stop() does not destroy it, and messagingServiceURI stays null.
     */
    public OutboundChannelImpl(OmcsConnection omcsConnection) {
        this.omcsConnection = omcsConnection;
    }

    public void start() throws CpiException {
        // Each start asks the factory for a new connection and replaces the field.
        if (omcsConnectionFactory != null) {
            omcsConnection = omcsConnectionFactory.createOmcsConnection();
        }
        // The channel is marked enabled before the producer is built, so it stays enabled even if
        // initialize() below throws.
        setDisabled(false);
        // Without a destination name, no producer is created here, and send relies on the
        // RESPONSE_QUEUE header.
        if (destinationName != null) {
            channelProducer = CpiMessageProducerFactory.getInstance().createCpiMessageProducer(omcsConnection, getDestinationName());
            channelProducer.initialize();
            LOGGER.log(Level.INFO, "Started channel for destination {0}", getDestinationName());
        }
    }

    public void connect() throws CpiException {
        this.start();
    }

    public String send(CpiMessage cpiMessage) throws CpiException {
        try {
            //Send to outbound channel
            String retId = null;
            // A configured producer wins, so the RESPONSE_QUEUE header is ignored once a
            // destination name was set before start().
            if (channelProducer != null) {
                retId = channelProducer.send(cpiMessage);
            } else if (obtainDestination(cpiMessage) != null) {
                // The header value is cast to Destination; a value of another type throws
                // ClassCastException, which is not a CpiException and so does not reach the
                // disabling logic below.
                Destination dest = (Destination) obtainDestination(cpiMessage);
                //Sending a reply to the response channel specified
                CpiMessageProducer producer = CpiMessageProducerFactory.getInstance().
                        createCpiMessageProducer(omcsConnection, dest);
                producer.initialize();
                try {
                    retId = producer.send(cpiMessage);
                } finally {
                    // The one-off producer is shut down even when its send throws, so no per-reply
                    // producer outlives its send.
                    producer.shutdown();
                }
            }
            // Null when there is neither a configured producer nor a RESPONSE_QUEUE header, in
            // which case nothing was sent.
            return retId;
        } catch (CpiException e) {
            // Only a JMS IllegalStateException cause disables the channel; the exception is
            // rethrown in every case.
            if (e.getCause() != null && (e.getCause() instanceof javax.jms.IllegalStateException)) {
                LOGGER.log(Level.WARNING, "Disabling outbound channel {0} due to error {1}", new Object[]{this, e.getCause().getMessage()});
                this.setDisabled(true);
            }

            throw e;
        }
    }

    private Object obtainDestination(CpiMessage cpiMessage) {
        // Returns null both when headers are missing and when the RESPONSE_QUEUE key is absent.
        if(cpiMessage.getHeaders() != null) {
            return cpiMessage.getHeaders().get("RESPONSE_QUEUE");
        }
        return null;
    }
    
    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    /**
     * When the connection came from the factory, it is destroyed on every path. This happens after
     * a normal shutdown, after a CpiException (which is swallowed, so stop() returns normally),
     * and after any other throwable, which is rethrown once cleanup is done.
     */
    public void stop() {
        LOGGER.log(Level.INFO, "Stopping channel for destination {0}", getDestinationName());
        try {
            if (channelProducer != null) {
                channelProducer.shutdown();
            }
        } catch (CpiException e) {
            //anyway here try to close the connection
            if (omcsConnectionFactory != null) {
                try {
                    omcsConnectionFactory.destroyOmcsConnection(omcsConnection);
                } catch (Exception e1) {
                    LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
                }
            }
            return;
        } catch (Throwable e) {
            //anyway here try to close the connection
            if (omcsConnectionFactory != null) {
                try {
                    omcsConnectionFactory.destroyOmcsConnection(omcsConnection);
                } catch (Exception e1) {
                    LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
                }
            }
            throw e;
        }
        if (omcsConnectionFactory != null) {
            try {
                omcsConnectionFactory.destroyOmcsConnection(omcsConnection);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    public void close() {
        stop();
    }

    public CpiMessage syncSend(CpiMessage message) throws CpiException {
        throw new UnsupportedOperationException();
    }

    public CpiMessage syncSend(CpiMessage message, String channelName) throws CpiException {
        throw new UnsupportedOperationException();
    }

    public CpiMessage receive() throws CpiException {
        throw new UnsupportedOperationException();
    }

    public CpiMessage receive(String destinationName) throws CpiException {
        throw new UnsupportedOperationException();
    }

    public String send(byte[] data, Object dest) {
        throw new UnsupportedOperationException();
    }

    public String send(byte[] data, String destinationName) {
        throw new UnsupportedOperationException();
    }
}
