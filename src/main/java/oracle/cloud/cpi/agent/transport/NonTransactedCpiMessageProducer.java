/*
 * Wraps one OMCS connection, session and JMS producer so that a CPI message can be serialized and
 * sent either to a named queue or to a supplied Destination. A caller sets a destination name or a
 * Destination, plus optional produce options. It then calls initialize() to get a connection (from
 * the factory when none was passed in), a session and a producer, calls send() as often as needed,
 * and finally calls shutdown(). When both targets are set, the destination name takes precedence
 * over the Destination, both when the producer is created and when sending. After each send, the
 * session is committed if it reports itself as transacted.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;
import oracle.cloud.cpi.agent.transport.util.CpiOmcsUtils;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.omcs.api.CpiOmcsException;
import oracle.cloud.cpi.omcs.api.ProduceOptions;

public class NonTransactedCpiMessageProducer {
    private static final Logger LOGGER = Logger.getLogger(NonTransactedCpiMessageProducer.class.getName());
    /**
     * Used only by initialize(), and only when no connection was handed to the constructor; it is
     * null when the producer was built from a connection.
     */
    protected OmcsConnectionFactory omcsConnectionFactory;
    private String destinationName;
    private Destination destination;

    /**
     * Either passed in or created by initialize(); shutdown() closes the producer and the session
     * but leaves this connection open.
     */
    private OmcsConnection omcsConnection;
    private Session session;
    private MessageProducer messageProducer;
    /**
     * Handed unchanged to every send and stays null unless setProduceOptions was called.
     */
    private ProduceOptions produceOptions;

    public NonTransactedCpiMessageProducer(OmcsConnectionFactory omcsConnectionFactory) {
        this.omcsConnectionFactory = omcsConnectionFactory;
    }

    public NonTransactedCpiMessageProducer(OmcsConnection omcsConnection) {
        this.omcsConnection = omcsConnection;
    }

    /**
     * Must run before send or shutdown, because session and messageProducer stay null until it
     * does. A JMSException from creating the session or the producer is rethrown wrapped in
     * CpiException.
     */
    public void initialize() throws CpiException {
        try {
            if (omcsConnection == null) {
                omcsConnection = omcsConnectionFactory.createOmcsConnection();
            }
            createSession();
            createMessageProducer();
        } catch (JMSException e) {
            throw new CpiException(e);
        }
    }

    protected void createSession() throws JMSException {
        session = omcsConnection.createSession(null);
    }

    protected void createMessageProducer() throws JMSException {
        // A queue is created in this session from the name; the Destination is used only when no
        // name is set, and it is logged by its provider-specific name.
        if (this.getDestinationName() != null) {
            messageProducer = session.createProducer(session.createQueue(getDestinationName()));
            LOGGER.log(Level.INFO, "Initialized producer for destination {0}", this.getDestinationName());
        } else {
            messageProducer = session.createProducer(getDestination());
            LOGGER.log(Level.INFO, "Initialized producer for destination {0}", getProviderSpecificDestinationName(getDestination()));
        }
    }

    public String send(CpiMessage cpiMessage) throws CpiException {
        // Serialization runs outside the try, so if it fails, commitSend is not reached.
        byte[] serialized = AbstractCpiMessage.serialize(cpiMessage);
        String jmsMsgId = null;
        try {
            // Tests the name the same way createMessageProducer does, so the send target matches
            // the destination the producer was built for.
            if (destinationName != null) {
                jmsMsgId = omcsConnection.send(session, messageProducer, destinationName, serialized, produceOptions);
                LOGGER.log(Level.INFO, "Message with id {0} sent to destination {1}", new Object[]{jmsMsgId, destinationName});
            } else {
                jmsMsgId = omcsConnection.send(session, messageProducer, destination, serialized, produceOptions);
                LOGGER.log(Level.INFO, "Message with id {0} sent to {2} destination {1}", new Object[]{jmsMsgId, getProviderSpecificDestinationName(destination), getDestinationVisibility(destination)});
            }
            return jmsMsgId;
        } finally {
            // Runs whether the send returned or threw; a CpiOmcsException from the commit is only
            // logged, so the send's result or exception still reaches the caller.
            commitSend();
        }
    }

    private String getDestinationVisibility(Destination destination) {
        return CpiOmcsUtils.getDestinationVisibility(destination);
    }

    private String getProviderSpecificDestinationName(Destination destination) {
        return CpiOmcsUtils.getDestinationName(destination);
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public ProduceOptions getProduceOptions() {
        return produceOptions;
    }

    public void setProduceOptions(ProduceOptions produceOptions) {
        this.produceOptions = produceOptions;
    }

    public void shutdown() throws CpiException {
        // Closes the producer before the session it came from. Each close logs and swallows its
        // own CpiException, so the session close still runs when the producer close fails.
        LOGGER.log(Level.INFO, "Stopping producer for destination {0} {1}", new Object[]{destinationName, getProviderSpecificDestinationName(destination)});
        safeCloseMessageProducer();
        safeCloseSession();
    }

    private void safeCloseMessageProducer() {
        try {
            omcsConnection.closeMessageProducer(messageProducer);
        } catch (CpiException e) {
            //swallow
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    private void safeCloseSession() {
        try {
            omcsConnection.closeSession(session);
        } catch (CpiException e) {
            //swallow
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Reports false when the session throws JMSException; before initialize() the session is null,
     * so this call would throw NullPointerException.
     */
    public boolean isTransacted() {
        try {
            return session.getTransacted();
        } catch (JMSException e) {
            return false;
        }
    }

    private void commitSend() {
        if (isTransacted()) {
            try {
                omcsConnection.commit(session);
            } catch (CpiOmcsException e) {
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }
    }

}
