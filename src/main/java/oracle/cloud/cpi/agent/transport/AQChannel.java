/*
 * Sends and receives CPI messages through database AQ queues of type RAW, using pooled connections
 * taken from an AQConnectionFactory. Payloads are serialized, compressed on send and uncompressed
 * on receive. Every public send or receive calls startChannel first and stop in a finally block,
 * while the private enqueue and dequeue helpers return each connection to the factory. Queue names
 * get a short namespace prefix, and a null name falls back to a command request queue chosen by
 * saasFlag. syncSend enqueues a request and then polls the response queue for a message whose
 * correlation equals the request's message id, until a timeout given in seconds runs out.
 */
package oracle.cloud.cpi.agent.transport;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.services.util.AQUtils;
import oracle.cloud.cpi.agent.transport.aq.AQConnection;
import oracle.cloud.cpi.agent.transport.aq.AQConnectionFactory;
import oracle.cloud.cpi.agent.transport.aq.AQConstants;
import oracle.cloud.cpi.agent.transport.aq.CpiAQConnectionException;
import oracle.cloud.cpi.agent.transport.aq.CpiAQException;
import oracle.cloud.cpi.agent.transport.util.CpiAQUtils;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.CpiMessageType;
import oracle.jdbc.aq.AQDequeueOptions;
import oracle.jdbc.aq.AQEnqueueOptions;
import oracle.jdbc.aq.AQFactory;
import oracle.jdbc.aq.AQMessage;
import oracle.jdbc.aq.AQMessageProperties;

public class AQChannel extends AbstractSyncChannel
{
    private static final Logger LOGGER = Logger.getLogger(AQChannel.class.getName());
    /**
     * Passed as the payload type on every dequeue; enqueued payloads are compressed byte arrays,
     * which suits a RAW queue.
     */
    private static final String queueType = "RAW";
    /**
     * Shared by all instances and keyed by namespace prefix, so each namespace gets one purge
     * timer. Access is guarded by locking the map itself, and this class never removes entries.
     */
    private static final Map<String, Object> purgeMap = new HashMap<String, Object>(); 
    
    /**
     * Default pause after an empty receive called with -1, and after a SQLException in receive, so
     * callers that loop do not hammer the queue.
     */
    private static final long POLL_WAIT_INTERVAL = 1000; //1 seconds, this is used to reduce unncessary reads of AQ 
    
    /**
     * Used both as the initial delay and as the period, so the first purge runs ten minutes after
     * the first channel for a namespace is built.
     */
    private final long PURGE_FREQUENCY = 600000; // In milliseconds run purge every 10 mins

    
    /**
     * Starts as true in the constructor; setSaasFlag changes which default queues
     * getPrefixedQueueName and syncSend pick.
     */
    private boolean saasFlag; //this is used to indicate what set of AQ name to use.
    
    private String namespacePrefix = null;

    private AQConnectionFactory aqConnectionFactory = null;

    public AQChannel(AQConnectionFactory aqConnectionFactory, String namespace)
    {
        
        this.namespacePrefix = CpiUtils.getNamespace(namespace);
        this.saasFlag = true;
        this.aqConnectionFactory = aqConnectionFactory;
        // schedule AQ queue purge task
        synchronized (purgeMap)
        {
            // The lookup and the insert happen under the same lock, so two channels built at once
            // for the same namespace create only one timer. A null prefix is stored under the
            // HashMap null key.
            if (purgeMap.get(namespacePrefix) == null)
            {
                Timer purgeTimer = new Timer();
                AQPurgeTask purgeTask = new AQPurgeTask(namespacePrefix);
                purgeMap.put(namespacePrefix, purgeTask);
                purgeTimer.schedule(purgeTask, PURGE_FREQUENCY, PURGE_FREQUENCY);
            }
        }
    }

    /**
     * Utility method to return the namespace prefixed queue name given a queue name without it
     * @param queueName
     * @return String
     */
    private String getPrefixedQueueName(String queueName)
    {
        // The prefix is added on every call, so a name passed in must not already carry it. For a
        // short namespace S and queue Q the result is S_Q; with no namespace, Q is returned
        // unchanged.
        if (queueName == null)
        {
        	if (saasFlag)
        		queueName = AQUtils.getSaasCommandRequestQueueName();
        	else
        		queueName = AQUtils.getCommandRequestQueueName();
        }
        
        if (namespacePrefix != null)
            queueName = AQUtils.getShortNamespace(namespacePrefix) + "_" + queueName;
        
        return queueName;

    }

	public CpiMessage receive(String queueName, long pollWaitInterval) throws CpiAQException
    {
        return receive(queueName, pollWaitInterval, null);
    }
	
	@Override
	public CpiMessage receive(String queueName) throws CpiAQException {
        // Passing -1 makes an empty queue cost the default one-second pause before null is
        // returned.
        return receive(queueName, -1, null);
	}

    /**
     * Receive method. 
     */
    public CpiMessage receive(String queueName, long pollWaitInterval, String correlationId) throws CpiAQException
    {

        startChannel();

        CpiMessage messageDequeued = null;
        AQConnection connection = null;

        try
        {

            queueName = getPrefixedQueueName(queueName);

            AQDequeueOptions deqopt = new AQDequeueOptions();
            deqopt.setRetrieveMessageId(true);
            // A wait of zero makes the dequeue return at once instead of blocking, so any delay
            // between polls comes from the sleeps below.
            deqopt.setWait(0);
            // When set, only messages whose correlation matches are dequeued.
            if (correlationId != null)
                deqopt.setCorrelation(correlationId);
            connection = aqConnectionFactory.getConnectionWithRetry(-1, 5000L);
            // The dequeue helper releases the connection in every case, so it must not be used
            // after this call.
            AQMessage msg = dequeue(queueName, connection, deqopt);
            // A null here means either an empty queue or a connection failure that the helper
            // swallowed. With -1 the method pauses 1000 ms, with 250 it pauses 250 ms, and with 0
            // or any other negative value it returns at once.
            if (msg == null)
            {
            	if (pollWaitInterval == -1) {
	            	sleep(POLL_WAIT_INTERVAL);
	            	return null;
            	}
            	if (pollWaitInterval > 0) {
            		sleep(pollWaitInterval);
            	}
            	return null;
            }
            
            long enqueueTime = msg.getMessageProperties().getEnqueueTime().getTime();
            // Milliseconds the message spent in the queue, measured from the AQ enqueue time to
            // the local clock.
            long waitTime = System.currentTimeMillis() - enqueueTime;

            byte[] payload = msg.getPayload();
            byte[] cpiMesageBytes = CpiUtils.uncompress(payload, true);                                     
           
            messageDequeued = AbstractCpiMessage.load(cpiMesageBytes);
            byte[] messageId = msg.getMessageId();
            // The id is present because setRetrieveMessageId(true) was requested. The MessageId,
            // Expiration and WaitTimeInQueue headers are added only in that case.
            if (messageId != null)
            {
                String messageIdString = AQUtils.byteBufferToHexString(messageId);
                messageDequeued.getHeaders().put("MessageId", messageIdString);
                messageDequeued.getHeaders().put("Expiration", msg.getMessageProperties().getExpiration());
                messageDequeued.getHeaders().put("WaitTimeInQueue", waitTime);
                LOGGER.log(Level.FINE, "Message ID from dequeue call:" + messageIdString);
            }
        }
        catch (SQLException exp)
        {
        	sleep(POLL_WAIT_INTERVAL); //sleep for a second in case of an error
            throw new CpiAQException(exp);
        }
        catch (IOException e)
        {
            throw new CpiAQException("IOException while un-compressing data " + e.getLocalizedMessage());

        }
        finally
        {
            // close does nothing, so this releases no connection; releasing is done inside
            // dequeue.
            stop();
        }

        return messageDequeued;
    }
    
    
    /**
     * An interruption simply ends the pause early and is not reported to the caller.
     */
    private void sleep(long time)
    {
    	try {
			Thread.sleep(time);
		} catch (InterruptedException e) {			
			//do nothing
		}
    }
    
    /**
     * A CpiAQConnectionException marks the connection corrupted and yields null, so callers treat
     * it like an empty queue. A SQLException propagates. Either way the connection goes back to
     * the factory.
     */
    private AQMessage dequeue(String queueName, AQConnection connection, AQDequeueOptions deqopt) throws SQLException {
		try {
			return connection.dequeue(queueName, deqopt, queueType);
		} catch (CpiAQConnectionException e) {
			if (connection != null) {
				connection.setCorrupted(true);
			}			
		} finally {
			if (connection != null) {
				aqConnectionFactory.releaseConnection(connection);
			}
		}		
		return null;
	}

	/**
     * Post asynchronous message to AQ Queue.
     */
    public String send(byte[] cpiMessageBytes, CpiMessage cpiMessage, String queueName) throws CpiAQException
    {

        startChannel();

        AQConnection connection = null;

        try
        {
            // A null queueName resolves to the command request queue for the current saasFlag.
            queueName = getPrefixedQueueName(queueName);

            Map headers = cpiMessage.getHeaders();

            AQMessageProperties msgprop = AQFactory.createAQMessageProperties();
            // Passing false keeps the CorrMsgId header as the AQ correlation, so an asynchronous
            // reply can be matched by the receiver.
            setMessageProperies(headers, msgprop, false);

            AQMessage mesg = AQFactory.createAQMessage(msgprop);
            mesg.setPayload(CpiUtils.compress(cpiMessageBytes));

            AQEnqueueOptions opt = new AQEnqueueOptions();
            opt.setRetrieveMessageId(true);

            // The connection is handed to enqueue, which releases it even on failure.
            connection = aqConnectionFactory.getConnectionWithRetry(-1, 5000L);

            // Enqueue in the appropriate namespace queue;
            String messageId = enqueue(queueName, connection, mesg, opt);
            LOGGER.log(Level.FINE, "Message ID from enqueue call:" + messageId);
            return messageId;
        }
        catch (SQLException exp)
        {
            throw new CpiAQException(exp);
        }
        catch (IOException exp)
        {
            throw new CpiAQException("IOException while compressing data " + exp.getLocalizedMessage());
        }
        finally
        {
            stop();
        }
    }

    /**
     * Sends to the default command request queue, because the queue name is null.
     */
    @Override
    public String send(CpiMessage cpiMessage) throws CpiException {
        byte[] messageBytes = AbstractCpiMessage.serialize(cpiMessage);
        return send(messageBytes, cpiMessage, null);
    }

    @Override
    public CpiMessage syncSend(CpiMessage message) throws CpiException
    {
        return syncSend(message, AQConstants.DEFAULT_WAIT_INTERVAL);
    }

    @Override
    public CpiMessage syncSend(CpiMessage requestCpiMessage, int responseWaitInterval) throws CpiAQException
    {
    	String requestQueueName = null;
    	String responseQueueName = null;
    	// Request and response queue names are chosen as a pair, so both belong to the same
    	// saasFlag set.
    	if (saasFlag)
    	{
    		requestQueueName = AQUtils.getSaasCommandRequestQueueName();
    		responseQueueName = AQUtils.getSaasCommandResponseQueueName();
    	}
    	else
    	{
    		requestQueueName = AQUtils.getCommandRequestQueueName();
    		responseQueueName = AQUtils.getCommandResponseQueueName();
    	}
        return syncSend(requestQueueName, responseQueueName, requestCpiMessage, responseWaitInterval);
    }
    
    @Override
    public CpiMessage syncSend(CpiMessage requestCpiMessage, String destinationQueueName) throws CpiAQException
    {
        // A null destination uses the default request/response pair. The activation and C2G
        // runtime destinations reply on fixed response queues. Any other destination uses one
        // queue for both directions, which works because replies are picked out by correlation.
        if (destinationQueueName == null)
        {
            return syncSend(requestCpiMessage, AQConstants.DEFAULT_WAIT_INTERVAL);
        }
        if (destinationQueueName.equalsIgnoreCase(CpiUtils.getActivationDestinationName(true)))
        {
            return syncSend(destinationQueueName, "CPI_AC_RQ", requestCpiMessage, AQConstants.DEFAULT_WAIT_INTERVAL);
        }
        if (destinationQueueName.equalsIgnoreCase(CpiUtils.getC2GRuntimeDestinationName(true)))
        {
        	return syncSend(destinationQueueName, "CPIC2GRRQ", requestCpiMessage, AQConstants.DEFAULT_WAIT_INTERVAL);
        }
        return syncSend(destinationQueueName, destinationQueueName, requestCpiMessage, AQConstants.DEFAULT_WAIT_INTERVAL);
    }
    
    /**
     * The request is serialized once here; the overload below only compresses the bytes.
     */
    public CpiMessage syncSend(String requestQueueName, String responseQueueName, CpiMessage requestCpiMessage, int responseWaitInterval) throws CpiAQException {
    	byte[] serializedRequestMessage = AbstractCpiMessage.serialize(requestCpiMessage);
    	return syncSend(requestQueueName, responseQueueName, requestCpiMessage, serializedRequestMessage, responseWaitInterval);
    }

    /**
     * Post message to AQ Queue and then wait for the response for responseWaitInterval seconds.
     */
    public CpiMessage syncSend(String requestQueueName, String responseQueueName, CpiMessage requestCpiMessage, byte[] requestMesssageBytes, int responseWaitInterval) throws CpiAQException
    {
        startChannel();

        CpiMessage responseCpiMessage = null;        
        AQConnection connection = null;
        // The timeout is in seconds, since the polling loop multiplies it by 1000, and it may be
        // replaced by a per-queue or per-message override.
        responseWaitInterval = CpiAQUtils.getOverridingResponseTimeout(requestQueueName, true, responseWaitInterval, requestCpiMessage);

        try
        {            
        	requestQueueName = getPrefixedQueueName(requestQueueName);
        	responseQueueName = getPrefixedQueueName(responseQueueName);

            Map headers = requestCpiMessage.getHeaders();

            AQMessageProperties msgprop = AQFactory.createAQMessageProperties();
            // Passing true drops the CorrMsgId header, because replies are matched on the enqueued
            // message id rather than on a caller-supplied correlation.
            setMessageProperies(headers, msgprop, true);

            // With no positive Expiration header, the request expires after the wait interval. For
            // example, with 60 seconds an unanswered request leaves the queue after 60 seconds.
            if (msgprop.getExpiration() <= 0)
            {
	            msgprop.setExpiration(responseWaitInterval);
            }
            
            AQMessage mesg = AQFactory.createAQMessage(msgprop);
            mesg.setPayload(CpiUtils.compress(requestMesssageBytes));

            AQEnqueueOptions opt = new AQEnqueueOptions();
            opt.setRetrieveMessageId(true);

            AQMessage responseMessage = null;            

            // This connection is used up by enqueue, which releases it; the loop fetches a fresh
            // one for each attempt.
            connection = aqConnectionFactory.getConnectionWithRetry(-1, 5000L);
            
            
            String enqMessageId = null;
            try
            {
	            enqMessageId = enqueue(requestQueueName, connection, mesg, opt);
	            if (LOGGER.isLoggable(Level.INFO))
	            {
	            	LOGGER.log(Level.INFO, "Enqueued request message with ID {0}", enqMessageId);
	            }            

	            // wait for response
	            AQDequeueOptions deqopt = new AQDequeueOptions();
	            deqopt.setRetrieveMessageId(true);
	            deqopt.setWait(0);
	            // The responder must set its reply's correlation to this enqueued message id.
	            deqopt.setCorrelation(enqMessageId); 
	            long startingTime = System.currentTimeMillis();

	            // For example, a 30-second interval keeps polling until 30000 ms have passed,
	            // about every 50 ms plus the time each dequeue takes.
	            while (responseMessage == null && (System.currentTimeMillis() - startingTime < responseWaitInterval * 1000))
	            {
	                //Get a connection for each dequeue attempt; dequeue releases it again
	                connection = aqConnectionFactory.getConnectionWithRetry(-1, 5000L);
	                responseMessage = dequeue(responseQueueName, connection, deqopt);
	                if (responseMessage == null)
	                    sleep(50);
	            }
            }
            catch (Exception exp)
            {
            	LOGGER.log(Level.SEVERE, "Exception while performing a sync send ... ", exp);
            	throw new CpiAQException(exp);
            }
            
            // Null after the loop means the time ran out. The enqueued id is put in the message so
            // the request can be traced in the agent logs.
            if (responseMessage == null)
            {
            	String errorMsg = MessageFormat.format("No response received within response time out window. Connectivity Agent may not be running, or temporarily facing connectivity issues to Oracle Integration Cloud Service. Please check the health of the Connectivity Agent in Agent Monitoring page. For additional insight into request {0} processing refer to the Connectivity Agent logs.", enqMessageId);      
            	LOGGER.log(Level.SEVERE, errorMsg);                    	
            	throw new CpiAQException(errorMsg);
            }
            else
            {
                byte[] payload = responseMessage.getPayload();
                byte[] cpiMesageBytes = CpiUtils.uncompress(payload, true);

                responseCpiMessage = AbstractCpiMessage.load(cpiMesageBytes);
                // An ERROR reply is only logged and is still returned to the caller. The ERROR
                // header's text is logged only when that header holds an Exception.
                if (responseCpiMessage.getMessageType() == CpiMessageType.ERROR)
                {
                	LOGGER.log(Level.SEVERE, "Request {0} processing encountered error in the Connectivity Agent.",new Object[] {enqMessageId});
            		if (responseCpiMessage.getHeaders() != null && responseCpiMessage.getHeaders().get("ERROR") != null) {
            			Object error = responseCpiMessage.getHeaders().get("ERROR");
            			if (error instanceof Exception) {
            				String errMsg = ((Exception)error).getMessage();            	
            				LOGGER.log(Level.SEVERE, "Request processing encountered error in the Connectivity Agent. {0} {1}",new Object[] {enqMessageId, errMsg});
            			}
                	}                	
                }                
                byte[] messageId = responseMessage.getMessageId();
                if (messageId != null)
                {
                    String messageIdString = AQUtils.byteBufferToHexString(messageId);
                    // Overwrites any MessageId header the reply already carried with the id of the
                    // dequeued response.
                    responseCpiMessage.getHeaders().put("MessageId", messageIdString);
                    if (LOGGER.isLoggable(Level.INFO))
                    	LOGGER.log(Level.INFO, "Message ID from dequeue call:" + messageIdString);
                }
            }
        }
        catch (SQLException exp)
        {
            throw new CpiAQException(exp);
        }
        catch (IOException exp)
        {
            throw new CpiAQException("IOException while compressing data "+ exp.getLocalizedMessage());

        }
        finally
        {
            stop();
        }

        return responseCpiMessage;
    }

	/**
	 * Unlike dequeue, a connection exception is rethrown after the connection is marked corrupted,
	 * so a failed send is never silent.
	 */
	private String enqueue(String requestQueueName, AQConnection connection, AQMessage mesg, AQEnqueueOptions opt) throws SQLException, CpiAQException {
		try {
			return connection.enqueue(requestQueueName, opt, mesg);
		} catch (CpiAQConnectionException e) {
			if (connection != null) {
				connection.setCorrupted(true);
			}
			throw e;
		} finally {
			if (connection != null) {
				aqConnectionFactory.releaseConnection(connection);
			}
		}		
	}

	/**
	 * Keys that are absent leave the AQ defaults. Priority and Expiration must be Integer and the
	 * other two String, or the cast throws ClassCastException.
	 */
	private void setMessageProperies(Map headers,
			AQMessageProperties msgprop, boolean ignoreCorrelation)
			throws SQLException {
		if (headers != null)
		{
		    if (headers.get("CorrMsgId") != null && !ignoreCorrelation)
		    {
		        msgprop.setCorrelation((String) headers.get("CorrMsgId"));
		    }
		    if (headers.get("Priority") != null)
		    {
		        msgprop.setPriority((Integer) headers.get("Priority"));
		    }
		    if (headers.get("Expiration") != null)
		    {
		        msgprop.setExpiration((Integer) headers.get("Expiration"));
		    }
		    if (headers.get("exceptionQueue") != null)
		    {
		    	msgprop.setExceptionQueue((String) headers.get("exceptionQueue"));
		    }
		}
	}
    
    /**
     * Wraps the wider CpiException so the send and receive methods can keep declaring only
     * CpiAQException.
     */
    private void startChannel() throws CpiAQException {
    	try {
			start();
		} catch (CpiException e) {
			throw new CpiAQException(e);
		}
    }
    
    /**
     * No connection is opened here; connect only clears the disabled flag, and connections come
     * from the factory for each call.
     */
    @Override
    public void start() throws CpiException {    	
    	try {
			connect();
		} catch (Exception e) {
			throw new CpiException(e);
		}
    }

	@Override
	public void connect() throws Exception {
		setDisabled(false);		
	}

    @Override
    public void close() {
    	//Currently we do not close connections from the pool. just return them.
    }
    
    @Override
    public void stop() {
        // Because close is empty, stopping after each call leaves the channel usable by the next
        // one.
        close();
    }

	@Override
	public void setSaasFlag(boolean saasFlag) {
		this.saasFlag = saasFlag;		
	}
    

}
