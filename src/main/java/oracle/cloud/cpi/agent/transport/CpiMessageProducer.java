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

/**
 * This class creates the connection and JMS objects to be used for
 * handling JMS producer channel operations such as send
 */
public class CpiMessageProducer {
  private static final Logger LOGGER = Logger.getLogger(CpiMessageProducer.class.getName());

  /**
   * Only one of destinationName and destination is expected to be set. When both are set,
   * destinationName wins here and in send.
   */
  protected OmcsConnectionFactory omcsConnectionFactory;
  private String destinationName;
  private Destination destination;

  protected OmcsConnection omcsConnection;
  protected Session session;
  private MessageProducer messageProducer;
  private ProduceOptions produceOptions;

  /**
   * Creates an instance of CpiMessageProducer given the connection
   * factory.
   *
   * @param omcsConnectionFactory
   */
  public CpiMessageProducer(OmcsConnectionFactory omcsConnectionFactory) {
    this.omcsConnectionFactory = omcsConnectionFactory;
  }

  /**
   * Creates an instance of CpiMessageProducer given the connection.
   *
   * @param omcsConnection
   */
  public CpiMessageProducer(OmcsConnection omcsConnection) {
    this.omcsConnection = omcsConnection;
  }

  /**
   * Creates the JMS objects using the underlying connection.
   *
   * @throws CpiException
   */
  public void initialize() throws CpiException {
    try {
      if (omcsConnection == null) {
        omcsConnection = omcsConnectionFactory.createOmcsConnection();
      }
      createSession();
      createMessageProducer();
    } catch (Exception e) {
      throw new CpiException(e);
    }
  }

  protected void createSession() throws JMSException {
    // TODO: Session transactionality options
    session = omcsConnection.createTransactedSession(null);
  }

  protected void createMessageProducer() throws JMSException {
    // Same precedence as send: a name creates a queue, and without a name the Destination object
    // is used as given.
    if (getDestinationName() != null) {
      messageProducer = session.createProducer(session.createQueue(getDestinationName()));
      LOGGER.log(Level.FINEST, "Initialized producer for destination {0}", getDestinationName());
    } else {
      messageProducer = session.createProducer(getDestination());
      LOGGER.log(Level.FINEST, "Initialized producer for destination {0}", getProviderSpecificDestinationName(getDestination()));
    }
  }

  /**
   * Sends the given CpiMessage as bytes to the destination name
   * if one is set, otherwise to the destination object.
   *
   * @param cpiMessage
   * @return the JMS message id of the sent message
   * @throws CpiException
   */
  public String send(CpiMessage cpiMessage) throws CpiException {
    byte[] bytes = AbstractCpiMessage.serialize(cpiMessage);
    String jmsMsgId = null;
    try {
      if (destinationName != null) {
        jmsMsgId = omcsConnection.send(session, messageProducer, destinationName, bytes, produceOptions);
        LOGGER.log(Level.FINEST, "Message with id {0} sent to destination {1}", new Object[]{jmsMsgId, destinationName});
      } else {
        // Sends with a Destination object are logged at INFO with their visibility. Sends by name
        // are logged only at FINEST.
        jmsMsgId = omcsConnection.send(session, messageProducer, destination, bytes,produceOptions);
        LOGGER.log(Level.INFO, "Message with id {0} sent to {2} destination {1}", new Object[]{jmsMsgId, getProviderSpecificDestinationName(destination), getDestinationVisibility(destination)});
      }
    } finally {
      // Runs whether or not the send succeeded.
      commitSend();
    }
    return jmsMsgId;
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

  /**
   * Shuts down the transport object. Closes the JMS producer object and the transport session.
   * The connection is left untouched for reuse by other JMS objects
   *
   * @throws CpiException - if the JMSProducer or session objects can't be closed
   */
  public void shutdown() throws CpiException {
    LOGGER.log(Level.FINEST, "Stopping producer for destination {0} {1}", new Object[]{destinationName, getProviderSpecificDestinationName(destination)});
    safeCloseMessageProducer();
    safeCloseSession();
  }

  private void safeCloseMessageProducer() {
    try {
      omcsConnection.closeMessageProducer(messageProducer);
    } catch (CpiException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
    }
  }

  private void safeCloseSession() {
    try {
      omcsConnection.closeSession(session);
    } catch (CpiException e) {
      LOGGER.log(Level.SEVERE, e.getMessage(), e);
    }
  }

  /**
   * Treats a session whose state cannot be read as non-transacted, so no commit is attempted.
   */
  public boolean isTransacted() {
    try {
      return session.getTransacted();
    } catch (JMSException e) {
      return false;
    }
  }

  /**
   * Unlike the consumer, a commit failure is logged and then rethrown to the caller of send.
   */
  private void commitSend() throws CpiOmcsException {
    if (isTransacted()) {
      try {
        omcsConnection.commit(session);
      } catch (CpiOmcsException e) {
        LOGGER.log(Level.WARNING, e.getMessage(), e);
        throw e;
      }
    }
  }
}
