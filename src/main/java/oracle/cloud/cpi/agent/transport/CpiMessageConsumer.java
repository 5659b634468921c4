package oracle.cloud.cpi.agent.transport;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.omcs.api.ConsumeOptions;
import oracle.cloud.cpi.omcs.api.CpiOmcsException;
import oracle.cloud.cpi.omcs.api.OmcsCpiMessage;

/**
 * This class creates the connection and JMS objects to be used for
 * handling JMS consumer channel operations such as receive
 */
public class CpiMessageConsumer {
  /**
   * Shared by all consumers; this class holds no per-instance state.
   */
  private static final Logger LOGGER = Logger.getLogger(CpiMessageConsumer.class.getName());
  /**
   * Passed as the timeout to every receive call made by receiveMessage.
   */
  public static final long CHANNEL_TIMEOUT = 5000l;

  protected OmcsConnectionFactory omcsConnectionFactory;
  private String destinationName;

  protected OmcsConnection omcsConnection;
  protected Session session;
  private MessageConsumer messageConsumer;

  /**
   * When true, the no-argument commitReceive and rollbackReceive do nothing, and the caller
   * settles the transaction through the boolean overloads.
   */
  private boolean allowCommitByCaller;

  /**
   * Creates an instance of CpiMessageConsumer given the connection
   * factory.
   *
   * @param omcsConnectionFactory
   */
  public CpiMessageConsumer(OmcsConnectionFactory omcsConnectionFactory) {
    this.omcsConnectionFactory = omcsConnectionFactory;
  }

  /**
   * Creates an instance of CpiMessageConsumer given the connection.
   *
   * @param omcsConnection
   */
  public CpiMessageConsumer(OmcsConnection omcsConnection) {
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
      createMessageConsumer();
      //TODO: Can we log options used here?
      LOGGER.log(Level.FINEST, "Initialized consumer for destination {0}", destinationName);
    } catch (Exception e) {
      throw new CpiException(e);
    }
  }

  /**
   * Creates the JMS objects using the underlying connection
   * and the provided set of consume options.
   *
   * @param customOptions - The consume options for the consumer
   * @throws CpiException
   */
  public void initialize(ConsumeOptions customOptions) throws CpiException {
    try {
      if (omcsConnection == null) {
        omcsConnection = omcsConnectionFactory.createOmcsConnection();
      }
      createSession();
      createMessageConsumer(customOptions);
      LOGGER.log(Level.FINEST, "Initialized consumer for destination {0}", destinationName);
    } catch (Exception e) {
      throw new CpiException(e);
    }
  }

  protected void createSession() throws JMSException {
    // TODO: Session transactionality options
    session = omcsConnection.createTransactedSession(null);
  }

  protected void createMessageConsumer() throws JMSException {
    Destination destination = session.createQueue(getDestinationName());
    messageConsumer = omcsConnection.createConsumer(session, destination, null);
  }

  protected void createMessageConsumer(ConsumeOptions options) throws JMSException {
    Destination destination = session.createQueue(getDestinationName());
    messageConsumer = omcsConnection.createConsumer(session, destination, options);
  }

  public String getDestinationName() {
    return destinationName;
  }

  public void setDestinationName(String destinationName) {
    this.destinationName = destinationName;
  }

  /**
   * A synchronous receive operation which receives the messages
   * from the underlying JMS consumer and returns the resulting
   * CpiMessage.
   *
   * @return The CpiMessage object represented by the byte[].
   * @throws CpiException
   */
  public CpiMessage receiveSync() throws CpiException {
    OmcsCpiMessage message = receiveMessage();
    try {
      if (message == null) {
        return null;
      } else {
        return processMessage(message);
      }
    } catch (CpiException | RuntimeException e) {
      // the message could not be processed: give it back to the destination
      rollbackReceive();
      throw e;
    } finally {
      // Runs on every exit, including the null and rollback paths. Commit errors are logged, not
      // thrown, so they never replace the returned value or the exception.
      commitReceive();
    }
  }

  protected OmcsCpiMessage receiveMessage() throws CpiException {
    return omcsConnection.receive(session, messageConsumer, getDestinationName(), CHANNEL_TIMEOUT, null);

  }

  protected CpiMessage processMessage(CpiMessage message) throws CpiException {
    return new CpiMessageProcessor(message).processMessage();
  }

  /**
   * Shuts down the transport object. Closes the JMS consumer object and the transport session.
   * The connection is left untouched for reuse by other JMS objects
   *
   * @throws CpiException - if the JMSConsumer or session objects can't be closed
   */
  public void shutdown() throws CpiException {
    LOGGER.log(Level.FINEST, "Stopping consumer for destination {0}", destinationName);
    safeCloseMessageConsumer();
    safeCloseSession();
  }

  private void safeCloseMessageConsumer() {
    try {
      omcsConnection.closeMessageConsumer(messageConsumer);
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
   * Treats a session whose state cannot be read as non-transacted, so commit and rollback are then
   * skipped.
   */
  public boolean isTransacted() {
    try {
      return session.getTransacted();
    } catch (JMSException e) {
      return false;
    }
  }

  void commitReceive() {
    if (isTransacted() && !allowCommitByCaller) {
      try {
        omcsConnection.commit(session);
      } catch (CpiOmcsException e) {
        LOGGER.log(Level.WARNING, e.getMessage(), e);
      }
    }
  }

  /**
   * Ignores allowCommitByCaller. It commits only when the session is transacted and forceCommit is
   * true.
   */
  void commitReceive(boolean forceCommit) {
    if (isTransacted() && forceCommit) {
      try {
        omcsConnection.commit(session);
      } catch (CpiOmcsException e) {
        LOGGER.log(Level.WARNING, e.getMessage(), e);
      }
    }
  }

  void rollbackReceive() {
    if (isTransacted() && !allowCommitByCaller) {
      try {
        omcsConnection.rollback(session);
      } catch (CpiOmcsException e) {
        LOGGER.log(Level.WARNING, e.getMessage(), e);
      }
    }
  }

  /**
   * Ignores allowCommitByCaller. It rolls back only when the session is transacted and
   * forceRollback is true.
   */
  void rollbackReceive(boolean forceRollback) {
    if (isTransacted() && forceRollback) {
      try {
        omcsConnection.rollback(session);
      } catch (CpiOmcsException e) {
        LOGGER.log(Level.WARNING, e.getMessage(), e);
      }
    }
  }

  public boolean isAllowCommitByCaller() {
    return allowCommitByCaller;
  }

  public void setAllowCommitByCaller(boolean allowCommitByCaller) {
    this.allowCommitByCaller = allowCommitByCaller;
  }
}
