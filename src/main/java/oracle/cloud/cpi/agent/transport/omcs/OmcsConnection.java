/*
 * Wraps one JMS connection to a messaging service, opened by init from the URI's address and
 * credentials, and sends and receives messages over it as compressed byte payloads or text. Most
 * operations take an optional caller-owned session, producer or consumer. When one is null, the
 * method creates its own and closes it in a finally block, leaving caller-supplied objects open.
 * Synchronous sends add a temporary reply queue, commit the request and then block for the reply.
 * Connection-wide produce and consume options act as defaults when a call passes none, and the
 * exception listener must be set before init to be registered.
 */
package oracle.cloud.cpi.agent.transport.omcs;

import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.agent.transport.util.CpiOmcsUtils;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.omcs.api.ConsumeOptions;
import oracle.cloud.cpi.omcs.api.CpiOmcsException;
import oracle.cloud.cpi.omcs.api.OmcsCpiMessage;
import oracle.cloud.cpi.omcs.api.ProduceOptions;
import oracle.cloud.cpi.omcs.jms.JmsOmcsCpiMessage;
import oracle.cloud.messaging.client.MessagingService;
import oracle.cloud.messaging.client.MessagingServiceCredentials;
import oracle.cloud.messaging.client.MessagingServiceFactory;
import oracle.cloud.messaging.client.MessagingServiceNamespace;

public class OmcsConnection
{
  private static final Logger LOGGER = Logger.getLogger(OmcsConnection.class.getName());
  private static final long RESPONSE_TIME_OUT = 32;
  /**
   * Supplies the service URL, user and password read once when the connection is created.
   */
  private final OmcsMessagingServiceURI msUri;
  /**
   * Null until init succeeds and again after close, and createSession rejects calls while it is
   * null.
   */
  private Connection connection;
  /**
   * Default produce options, used by sendMessage only when a call passes null options.
   */
  private ProduceOptions pOptions;
  /**
   * Default consume options, used by the consumer factories only when a call passes null options.
   */
  private ConsumeOptions cOptions;
  private MessagingService messagingService;
  /**
   * Only read while the connection is being created, so changing it after init does not affect the
   * open connection.
   */
  private ExceptionListener exceptionListener;

  public OmcsConnection(final OmcsMessagingServiceURI uri)
  {
    this.msUri = uri;
  }

  /**
   * Must run before any session is created, otherwise createSession throws IllegalStateException.
   */
  public void init()
  throws Exception
  {
    createJmsConnection();
  }

  /**
   * The listener is attached before start so that failures from the started connection reach it.
   * If start fails, the connection is closed, a failure during that close is only logged, and the
   * original JMSException is rethrown.
   */
  private void createJmsConnection()
  throws Exception
  {
    // Establish JMS connection using MessagingService client API
    final String baseUrl = getMessagingServiceUrl();
    LOGGER.log(Level.INFO, "Establishing connection to Messaging Service {0}", baseUrl);
    final MessagingServiceFactory factory = MessagingServiceFactory.getInstance();
    final MessagingServiceNamespace ns = new MessagingServiceNamespace(baseUrl);
    final MessagingServiceCredentials cred = new MessagingServiceCredentials(this.msUri.getUser(), this.msUri.getPassword());
    this.messagingService = factory.getMessagingService(ns, cred);
    this.connection = this.messagingService.getConnectionFactory().createConnection();
    LOGGER.log(Level.INFO, "Connection established to Messaging Service {0}. Starting connection {1}.",
        new Object[]{baseUrl, this.connection});
    try {
      if(getExceptionListener() != null)
      {
        connection.setExceptionListener(getExceptionListener());
      }
      this.connection.start();
      LOGGER.log(Level.INFO, "Connection {0} started successfully for Messaging Service {1}.",
          new Object[]{this.connection, baseUrl});
    } catch (JMSException e) {
      try {
        if (this.connection != null) {
          this.connection.close();
        }
      } catch (JMSException ex) {
        LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
      }
      throw e;
    }
  }

  private String getMessagingServiceUrl() {
    return this.msUri.getURI();
  }

  /**
   * Treats null and the empty string as absent, so an empty message selector falls back to a plain
   * consumer.
   */
  private boolean isValid(String value) {
    return (value != null) && (value.isEmpty() == false);
  }

  /**
   * Synchronized with createSession so a session cannot be opened from a connection that is being
   * closed.
   */
  public synchronized void close()
  throws CpiOmcsException
  {
    closeConnection();
  }

  /**
   * The field is cleared in finally even when close throws, so later session requests fail fast
   * instead of reusing a broken connection.
   */
  private void closeConnection()
  throws CpiOmcsException
  {
    try
    {
      if (connection != null)
      {
        connection.close();
      }
    }
    catch (Exception e)
    {
      throw new CpiOmcsException(e);
    }
    finally
    {
      connection = null;
    }
  }

  public void closeSession(Session session)
  throws CpiOmcsException
  {
    try
    {
      if (session != null)
      {
        session.close();
      }
    }
    catch (Exception e)
    {
      throw new CpiOmcsException(e);
    }
    finally
    {
      session = null;
    }
  }

  public void closeMessageConsumer(MessageConsumer consumer)
  throws CpiOmcsException
  {
    try
    {
      if (consumer != null)
      {
        consumer.close();
      }
    }
    catch (Exception e)
    {
      throw new CpiOmcsException(e);
    }
    finally
    {
      consumer = null;
    }
  }

  public void closeMessageProducer(MessageProducer producer)
  throws CpiOmcsException
  {
    try
    {
      if (producer != null)
      {
        producer.close();
      }
    }
    catch (Exception e)
    {
      throw new CpiOmcsException(e);
    }
    finally
    {
      producer = null;
    }
  }

  /**
   * Builds the compressed payload with the resolved session so createMessage neither opens nor
   * closes a session of its own. Because the session is already resolved, the inner send uses this
   * non-transacted session instead of opening a transacted one, and its commit does nothing.
   */
  public CpiMessage send(Session tSession, String destinationName, byte[] data, ProduceOptions pOptions, boolean isSync)
  throws CpiOmcsException
  {
    Session session = null;
    try {
      session = createSession(tSession);
      return send(session, destinationName, createMessage(session, data), pOptions, isSync);
    } catch(Exception e) {
      if(e instanceof CpiOmcsException)
      {
        throw (CpiOmcsException)e;
      }
      throw new CpiOmcsException(e);
    } finally {
      if(tSession == null)
      {
        closeSession(session);
      }
    }
  }

  /**
   * Same as the previous overload, but a caller-supplied producer is reused and left open.
   */
  public CpiMessage send(Session tSession, MessageProducer messageProducer, String destinationName, byte[] data, ProduceOptions pOptions, boolean isSync)
  throws CpiOmcsException
  {
    Session session = null;
    try {
      session = createSession(tSession);
      return send(session, messageProducer, destinationName, createMessage(session, data), pOptions, isSync);
    } catch(Exception e) {
      if(e instanceof CpiOmcsException)
      {
        throw (CpiOmcsException)e;
      }
      throw new CpiOmcsException(e);
    } finally {
      if(tSession == null)
      {
        closeSession(session);
      }
    }
  }

  /**
   * Delegates with no producer, so one is created for the queue and closed afterwards.
   */
  public CpiMessage send(Session tSession, String destinationName, CpiMessage msg, ProduceOptions pOptions, boolean isSync)
  throws CpiOmcsException
  {
    return send(tSession, null, destinationName, msg, pOptions, isSync);
  }

  /**
   * Returns the loaded reply for a synchronous send and null for an asynchronous one. When it has
   * to open its own session, that session is transacted, and the request reaches the queue only at
   * the commit.
   */
  public CpiMessage send(Session tSession, MessageProducer messageProducer, String destinationName, CpiMessage msg, ProduceOptions pOptions, boolean isSync)
  throws CpiOmcsException
  {
    // Per-destination timeout in milliseconds. It bounds the wait for the reply and also becomes
    // the request's time-to-live.
    long timeout = getResponseTimeout(destinationName);
    MessageProducer producer = null;
    MessageConsumer consumer = null;
    Session session = null;
    Queue replyQueue = null;
    try {
      // A caller-supplied session is used as it is, transacted or not.
      session = createTransactedSession(tSession);

      Queue queue = session.createQueue(destinationName);
      producer = createProducer(session, messageProducer, queue, pOptions);
      // The message must be an OmcsCpiMessage, otherwise the ClassCastException is wrapped in a
      // CpiOmcsException.
      Message jMsg = ((OmcsCpiMessage)msg).getMessage();
      if(isSync)
      {
        replyQueue = session.createTemporaryQueue();
        LOGGER.log(Level.INFO, "Awaiting response on queue {0}", replyQueue.getQueueName());
        jMsg.setJMSReplyTo(replyQueue);
      }
      // A positive timeout overrides the time-to-live, and it does so on the caller's options
      // object when one was passed. With no options, a fresh object is used instead of the
      // connection defaults.
      if((timeout > 0))
      {
        if(pOptions == null)
        {
          pOptions = new ProduceOptions();
        }
        pOptions.setTimeToLive(timeout);
      }
      sendMessage(producer, jMsg, pOptions);
      // Must precede the wait, because a transacted session holds the request until commit and the
      // reply could never arrive.
      commit(session);
      LOGGER.log(Level.INFO, "Message {0} sent to destination {1}", new Object[]{jMsg.getJMSMessageID(), destinationName});
      if(isSync)
      {
        consumer = session.createConsumer(replyQueue);
        LOGGER.log(Level.INFO, "Awaiting response on destination {0}", replyQueue != null ?  replyQueue.getQueueName() : null);
        // Returns null when the timeout passes without a reply. A timeout of 0 blocks until a
        // reply arrives, following JMS receive semantics.
        Message retMsg = consumer.receive(timeout);
        // Failures are only logged, so a reply already received is still returned.
        commitReceive(session);

        LOGGER.log(Level.INFO, "Received message from destination {0}", replyQueue != null ?  replyQueue.getQueueName() : null);
        byte[] content = null;
        if(retMsg != null)
        {
          // The reply must be a BytesMessage, and its whole body is read into an array sized from
          // the reported length.
          content = new byte[(int)((BytesMessage)retMsg).getBodyLength()];
          ((BytesMessage)retMsg).readBytes(content);
        }
        CpiMessage nMsg = null;
        if(content != null)
        {
          // A missing flag property reads as false, so the body is then loaded uncompressed.
          content = CpiUtils.uncompress(content, retMsg.getBooleanProperty("CPI_COMPRESS_FLAG"));
          nMsg = AbstractCpiMessage.load(content);
          return nMsg;
        } else {
          // The timeout is reported in seconds, so 30000 ms is shown as 30.
          throw new CpiOmcsException(MessageFormat.format("No response received within response time out window of {0} seconds. Agent may not be running, or temporarily facing connectivity issues to Oracle Messaging Cloud Service. Please check the health of the Agent in Agent Monitoring page.", timeout/1000));
        }
      }
    } catch(Exception e) {
      if(e instanceof CpiOmcsException)
      {
        throw (CpiOmcsException)e;
      }
      throw new CpiOmcsException(e);
    } finally {
      // Only a producer created here is closed, and a caller's producer stays usable.
      if(messageProducer == null)
      {
        closeProducer(producer);
      }
      closeConsumer(consumer);
      // The consumer is closed before the temporary queue is deleted, because JMS refuses to
      // delete a temporary queue that still has consumers. A failed delete is logged and does not
      // hide the result.
      if(replyQueue != null)
      {
        try {
          ((TemporaryQueue)replyQueue).delete();
        } catch (Exception ex) {
          Logger.getLogger(OmcsConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
      if(tSession == null)
      {
        closeSession(session);
      }
    }
    // Reached only when isSync is false.
    return null;
  }

  private long getResponseTimeout(String destinationName)
  {
    return CpiOmcsUtils.getResponseTimeout(destinationName);
  }

  /**
   * Swallows commit failures as warnings instead of propagating them.
   */
  private void commitSend(Session session)
  {
    try
    {
      commit(session);
    }
    catch (CpiOmcsException e)
    {
      LOGGER.log(Level.WARNING, e.getMessage(), e);
    }
  }

  private void commitReceive(Session session)
  {
    try
    {
      commit(session);
    }
    catch (CpiOmcsException e)
    {
      LOGGER.log(Level.WARNING, e.getMessage(), e);
    }
  }

  /**
   * The provider assigns the JMS message ID during send, so it is copied into the wrapper only
   * afterwards. A failure to read it leaves the id unchanged.
   */
  public void send(String destinationName, OmcsCpiMessage message, ProduceOptions options)
  throws CpiOmcsException
  {
    send(null, null, destinationName, getJMSMessage(message), options);
    try {
      message.setId(message.getMessage().getJMSMessageID());
    } catch (Exception ex) {
      // DO NOTHING
    }
  }

  /**
   * The destination is cast outside any try block, so a non-Destination argument throws
   * ClassCastException directly.
   */
  public void send(Object destinationName, OmcsCpiMessage message, ProduceOptions options)
  throws CpiOmcsException
  {
    send(null, null, (Destination)destinationName, getJMSMessage(message), options);
    try {
      message.setId(message.getMessage().getJMSMessageID());
    } catch (Exception ex) {
      // DO NOTHING
    }
  }

  /**
   * Returns the provider-assigned message ID, or null if reading it failed after a successful
   * send.
   */
  public String send(Session tSession, MessageProducer messageProducer, String destinationName, byte[] data, ProduceOptions options)
  throws CpiOmcsException
  {
    Session session = null;
    String msgId = null;
    try {
      session = createSession(tSession);
      OmcsCpiMessage message = createMessage(session, data);
      send(session, messageProducer, destinationName, getJMSMessage(message), options);
      try
      {
        msgId = message.getMessage().getJMSMessageID();
        message.setId(msgId);
      }
      catch (Exception ex)
      {
        // DO NOTHING
      }
    } catch(Exception e) {
      if(e instanceof CpiOmcsException)
      {
        throw (CpiOmcsException)e;
      }
      throw new CpiOmcsException(e);
    } finally {
      if(tSession == null)
      {
        closeSession(session);
      }
    }
    return msgId;
  }

  /**
   * Like the String-named overload, but the destination object is cast to a JMS Destination, and a
   * failed cast is wrapped in CpiOmcsException.
   */
  public String send(Session tSession, MessageProducer messageProducer, Object destinationName, byte[] data, ProduceOptions options)
  throws CpiOmcsException
  {
    Session session = null;
    String msgId = null;
    try {
      session = createSession(tSession);
      OmcsCpiMessage message = createMessage(session, data);
      send(session, messageProducer, (Destination)destinationName, getJMSMessage(message), options);
      try
      {
        msgId = message.getMessage().getJMSMessageID();
        message.setId(msgId);
      }
      catch (Exception ex)
      {
        // DO NOTHING
      }
    } catch(Exception e) {
      if(e instanceof CpiOmcsException)
      {
        throw (CpiOmcsException)e;
      }
      throw new CpiOmcsException(e);
    } finally {
      if(tSession == null)
      {
        closeSession(session);
      }
    }
    return msgId;
  }

  /**
   * Mutates and returns the wrapped JMS message itself. Each header becomes a string property, and
   * an entry whose key or value is not a String is logged and skipped while the rest are still
   * copied.
   */
  private Message getJMSMessage(OmcsCpiMessage message)
  {
    Message msg = message.getMessage();
    if(message.getHeaders() != null)
    {
      for(Object obj : message.getHeaders().entrySet()) {
        try
        {
          Map.Entry<Object, Object> row = (Map.Entry<Object, Object>)obj;
          String k = (String)row.getKey();
          String v = (String)row.getValue();
          msg.setStringProperty(k, v);
        }
        catch (Exception ex)
        {
          LOGGER.log(Level.WARNING, ex.getMessage(), ex);
        }
      }
    }

    return msg;
  }

  private void closeProducer(MessageProducer producer)
  {
    if(producer != null)
    {
      try {
        producer.close();
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, e.getMessage(), e);
      }
    }
  }

  /**
   * Resolves the queue by name in the resolved session and passes that session down, so the inner
   * send neither opens nor closes another session.
   */
  private void send(Session tSession, MessageProducer messageProducer, String destinationName, Message message, ProduceOptions options)
  throws CpiOmcsException
  {
    Session session = null;
    try {
      session = createSession(tSession);
      Queue queue = session.createQueue(destinationName);
      send(session, messageProducer, queue, message, options);
    } catch(Exception e) {
      if(e instanceof CpiOmcsException)
      {
        throw (CpiOmcsException)e;
      }
      throw new CpiOmcsException(e);
    } finally {
      if(tSession == null)
      {
        closeSession(session);
      }
    }
  }

  /**
   * Every failure, including a CpiOmcsException, is wrapped again. The producer is always created
   * without options, so options reach only sendMessage.
   */
  private void send(Session tSession, MessageProducer messageProducer, Destination destination, Message message, ProduceOptions options)
  throws CpiOmcsException
  {
    MessageProducer producer = null;
    Session session = null;
    try {
      session = createSession(tSession);
      producer = createProducer(session, messageProducer, destination, null);
      sendMessage(producer, message, options);
      String destinationName = null;
      try {
        // The name is used only in the log line, and any destination that is not an
        // OracleCloudDestination leaves it null.
        destinationName = ((oracle.cloud.messaging.client.OracleCloudDestination)destination).getName();
      } catch (Exception e) {
        // DO NOTHING
      }
      LOGGER.log(Level.FINEST, "Message {0} sent to destination {1}", new Object[]{message, destinationName});
    } catch(Exception e) {
      throw new CpiOmcsException(e);
    } finally {
      if(messageProducer == null)
      {
        closeProducer(producer);
      }
      if(tSession == null)
      {
        closeSession(session);
      }
    }
  }

  /**
   * Call options win over connection defaults. When both are null, the producer's own delivery
   * mode, priority and time-to-live apply.
   */
  private void sendMessage(MessageProducer producer, Message message, ProduceOptions options)
  throws JMSException
  {
    ProduceOptions opts = options == null ? pOptions : options;
    if(opts != null)
    {
      producer.send(message, opts.getDeliveryMode().getCode(), opts.getPriority(), opts.getTimeToLive());
    }
    else {
      producer.send(message);
    }
  }

  public OmcsCpiMessage receive(Session tSession, String destinationName, long timeout, ConsumeOptions options)
  throws CpiOmcsException
  {
    return receive(tSession, null, destinationName, timeout, options);
  }

  /**
   * Returns null when nothing arrives within the timeout. A caller-supplied consumer is used as it
   * is, and the destination name is then ignored.
   */
  public OmcsCpiMessage receive(Session tSession, MessageConsumer messageConsumer, String destinationName, long timeout, ConsumeOptions options)
  throws CpiOmcsException
  {
    MessageConsumer consumer = null;
    Session session = null;
    try {
      session = createSession(tSession);
      Queue queue = session.createQueue(destinationName);
      consumer = createConsumer(session, messageConsumer, queue, options);
      Message msg = consumer.receive(timeout);
      return createOmcsCpiMessage(msg);
    } catch(Exception e) {
      throw new CpiOmcsException(e);
    } finally {
      if(messageConsumer == null)
      {
        closeConsumer(consumer);
      }
      if(tSession == null)
      {
        closeSession(session);
      }
    }
  }

  /**
   * Maps a null JMS message to null. A failure to read the ID is only logged, so the wrapper is
   * still returned without an id.
   */
  private OmcsCpiMessage createOmcsCpiMessage(Message msg)
  {
    if(msg != null)
    {
      JmsOmcsCpiMessage mcsMessage = new JmsOmcsCpiMessage();
      try {
        mcsMessage.setId(msg.getJMSMessageID());
      } catch (Exception ex) {
        LOGGER.log(Level.WARNING, ex.getMessage(), ex);
      }
      mcsMessage.setMessage(msg);
      return mcsMessage;
    }
    return null;
  }

  private void closeConsumer(MessageConsumer consumer)
  {
    if(consumer != null)
    {
      try {
        consumer.close();
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, e.getMessage(), e);
      }
    }
  }

  /**
   * Applies the selector only when the effective options carry a non-empty one.
   */
  public MessageConsumer createConsumer(Session session, Destination destination, ConsumeOptions options)
  throws JMSException
  {
    MessageConsumer consumer;
    ConsumeOptions opts = (options == null) ? cOptions : options;

    if((opts != null) && (isValid(opts.getMessageSelector())))
    {
      consumer = session.createConsumer(destination, opts.getMessageSelector());
    } else {
      consumer = session.createConsumer(destination);
    }

    return consumer;
  }

  /**
   * A caller's consumer is returned untouched, so neither its queue nor its selector is checked
   * against the arguments.
   */
  public MessageConsumer createConsumer(Session session, MessageConsumer messageConsumer, Queue queue, ConsumeOptions options)
  throws JMSException
  {
    MessageConsumer consumer;
    if(messageConsumer != null)
    {
      consumer = messageConsumer;
    } else {
      ConsumeOptions opts = (options == null) ? cOptions : options;

      if((opts != null) && (isValid(opts.getMessageSelector())))
      {
        consumer = session.createConsumer(queue, opts.getMessageSelector());
      } else {
        consumer = session.createConsumer(queue);
      }
    }
    return consumer;
  }

  /**
   * Returns the caller's producer when given, otherwise a new producer bound to the destination.
   */
  public MessageProducer createProducer(Session session, MessageProducer mProducer, Destination destination, ProduceOptions options)
  throws JMSException
  {
    if(mProducer != null)
    {
      return mProducer;
    } else {
      return session.createProducer(destination);
    }
  }

  /**
   * Does nothing for a null or non-transacted session, so callers can invoke it after either kind
   * of send.
   */
  public void commit(Session session)
  throws CpiOmcsException
  {
    try
    {
      if(session !=null)
      {
        if(session.getTransacted())
        {
          session.commit();
        }
      }
    }
    catch (Exception e)
    {
      throw new CpiOmcsException(e);
    }
  }

  /**
   * Like commit, it does nothing for a null or non-transacted session.
   */
  public void rollback(Session session)
  throws CpiOmcsException
  {
    try
    {
      if(session !=null)
      {
        if(session.getTransacted())
        {
          session.rollback();
        }
      }
    }
    catch (Exception e)
    {
      throw new CpiOmcsException(e);
    }
  }


  public void setProduceOptions(ProduceOptions options)
  {
    this.pOptions = options;
  }

  public void setConsumeOptions(ConsumeOptions options)
  {
    this.cOptions = options;
  }

  public OmcsCpiMessage createMessage(Session tSession, String data)
  throws CpiOmcsException
  {
    LOGGER.log(Level.FINEST, "Creating text message {0} {1}", new Object[]{tSession, data});
    Session session = null;
    try {
      session = createSession(tSession);
      TextMessage msg = session.createTextMessage();
      msg.setText(data);
      return createOmcsCpiMessage(msg);
    } catch(Exception e) {
      throw new CpiOmcsException(e);
    } finally {
      if(tSession == null)
      {
        closeSession(session);
      }
    }
  }

  /**
   * Creates a non-transacted, auto-acknowledge session only when the caller passes none. The
   * caller then owns and must close it.
   */
  public synchronized Session createSession(Session session)
  throws JMSException
  {
    LOGGER.log(Level.FINEST, "Creating session {0}", session);
    if(session == null)
    {
      synchronized(this)
        {
        if(connection == null)
        {
          throw new javax.jms.IllegalStateException("Invalid Connection");
        }
        return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      }
    } else {
      return session;
    }
  }

  /**
   * Like createSession, but a newly opened session is transacted, so work in it is delivered only
   * on commit.
   */
  public synchronized Session createTransactedSession(Session session)
  throws JMSException
  {
    LOGGER.log(Level.FINEST, "Creating transacted session {0}", session);
    if(session == null)
    {
      synchronized(this)
        {
        if(connection == null)
        {
          throw new javax.jms.IllegalStateException("Invalid Connection");
        }
        return connection.createSession(true, Session.AUTO_ACKNOWLEDGE);
      }
    } else {
      return session;
    }
  }

  /**
   * The raw bytes must parse as a CpiMessage, because its headers are read before compression. A
   * parse failure is wrapped in CpiOmcsException. The agentInstanceId header, when present, is
   * exposed as a string property that message selectors can test.
   */
  public OmcsCpiMessage createMessage(Session tSession, byte[] data)
  throws CpiOmcsException
  {
    LOGGER.log(Level.FINEST, "Creating byte message {0} {1}", new Object[]{tSession, data});
    Session session = null;
    try {
      session = createSession(tSession);
      BytesMessage msg = session.createBytesMessage();
      String agentInstanceId = null;
      CpiMessage cpiMsg = AbstractCpiMessage.load(data);
      msg.writeBytes(CpiUtils.compress(data));
      msg.setBooleanProperty("CPI_COMPRESS_FLAG", true);
      agentInstanceId = (String)cpiMsg.getHeaders().get("agentInstanceId");
      if(agentInstanceId != null)
      {
        msg.setStringProperty("agentInstanceId", agentInstanceId);
      }
      return createOmcsCpiMessage(msg);
    } catch(Exception e) {
      throw new CpiOmcsException(e);
    } finally {
      if(tSession == null)
      {
        closeSession(session);
      }
    }
  }

  /**
   * Serializes the message and then compresses it, and sets the same flag that the reply reader
   * checks.
   */
  public OmcsCpiMessage createMessage(Session tSession, CpiMessage cpiMsg)
  throws CpiOmcsException
  {
    LOGGER.log(Level.FINEST, "Creating byte message {0} {1}", new Object[]{tSession, cpiMsg});
    Session session = null;
    try {
      session = createSession(tSession);
      BytesMessage msg = session.createBytesMessage();
      msg.writeBytes(CpiUtils.compress(AbstractCpiMessage.serialize(cpiMsg)));
      msg.setBooleanProperty("CPI_COMPRESS_FLAG", true);
      return createOmcsCpiMessage(msg);
    } catch(Exception e) {
      throw new CpiOmcsException(e);
    } finally {
      if(tSession == null)
      {
        closeSession(session);
      }
    }
  }

  public ExceptionListener getExceptionListener() {
    return exceptionListener;
  }

  public void setExceptionListener(ExceptionListener exceptionListener) {
    this.exceptionListener = exceptionListener;
  }
}
