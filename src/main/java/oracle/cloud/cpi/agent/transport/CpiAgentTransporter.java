/*
 * Connects an agent to the Oracle Messaging Cloud Service through a set of channels: one outbound
 * sync channel for ground-to-cloud requests, one temporary outbound channel for replies, and
 * inbound channels for commands, activation, request/response runtime traffic and async runtime
 * traffic. The constructor opens only the sync channel, and listen() opens the rest and starts a
 * receive loop for each inbound channel. Each loop hands received messages to the registered
 * listener and posts them back through sendOneWayPacket. Disabled outbound channels are repaired
 * by RecoveryThread instances started from startRecovery, while inbound loops reconnect
 * themselves. The volatile connectedFlag, cleared by stop(), ends every loop.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.agent.framework.CpiTransporter;
import oracle.cloud.cpi.agent.framework.CpiTransporterListener;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;
import oracle.cloud.cpi.agent.transport.omcs.SingleOmcsConnectionFactoryFactory;
import oracle.cloud.cpi.agent.transport.util.CpiOmcsUtils;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.CpiMessageType;
import oracle.cloud.cpi.omcs.api.ConsumeOptions;

/**
 * Implementation of CpiTransporter which uses the Oracle Messaging Cloud Service. Supports 
 * channel-based communication. 
 * 
 *
 * @deprecated
 */
@Deprecated
public class CpiAgentTransporter implements CpiTransporter{
    private static final Logger LOGGER = Logger.getLogger(CpiAgentTransporter.class.getName());
    /**
     * Used as the pause before the command and activation listener threads start and as the
     * back-off after a failed receive; the reconnect loops wait a fixed 15 seconds instead.
     */
    private static final long PAUSE_INTERVAL = 1000L; //1sec
    /**
     * URI of the Oracle Messaging Cloud Service where the agent can connect. 
     */
    private final OmcsMessagingServiceURI msUri;

    /**
     * ID of the transporter created for the agent.
     */
    private final String transporterId;

    /**
     * Name of the transporter.
     */
    private final String name;

    /**
     * Channel used to two-way communication with cloud. 
     */
    private AbstractSyncChannel syncChannel;

    /**
     * Channel to receive commands from cloud. 
     */
    private CommandInboundChannelImpl receiveCommandChannel;
    
    /**
     * Activation channel to get all the activation requests. 
     */
    private ActivationInboundChannelImpl receiveActivationChannel;
    
    /**
     * Channels used to receive request/response messages from cloud.
     */
    private final Set<RuntimeInboundChannelImpl> receiveRuntimeChannels = new HashSet<RuntimeInboundChannelImpl>();
    
    /**
     * Channel used to communicate asynchronously from cloud to ground.
     */
    private final Set<AsyncRuntimeInboundChannelImpl> receiveAsyncRuntimeChannels = new HashSet<AsyncRuntimeInboundChannelImpl>();
    
    /**
     * Temporary channel created on cloud to return loopback messages.
     */
    private OutboundChannelImpl outboundChannel;
    
    /**
     * Adapter (service) which registered with this transporter to receive messages. 
     */
    private CpiTransporterListener transporterListener;
    
    /**
     * The flag which indicates the connectivity with cloud.
     */
    private volatile boolean connectedFlag = true;

    /**
     * Connection factory to interact with Oracle Messaging Cloud Service.
     */
    private OmcsConnectionFactory omcsConnectionFactory;
    
    /**
     * Executor service to allow delivery on multiple threads.
     */
    protected ExecutorService executorService;
    
    /**
     * Async Executor service to allow delivery on multiple threads.
     */
    protected ExecutorService asyncExecutorService;
    
    /**
     * Worker threads count.
     */
    protected int numberOfWorkers;

    /**
     * Recovery thread started for each disabled channel.
     */
    private final Map<AbstractChannel, RecoveryThread> recoveryThreads = new HashMap<AbstractChannel, RecoveryThread>();
    
    /**
     * Constructor to create and start the transporter.
     * @param id transporter ID 
     * @param name transporter name
     */
    public CpiAgentTransporter(String id, String name) {
        this.msUri = new OmcsMessagingServiceURI();
        this.transporterId = id;
        this.name = name;
        this.omcsConnectionFactory = SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory();
        // Only the sync channel is opened here, and failures inside connect() are logged rather
        // than thrown, so construction succeeds even when the service is unreachable; inbound
        // listening waits for listen().
        connect();
    }

    /**
     * Connect to Oracle Messaging Cloud Service to start the transporter.
     */
    private void connect() {
        try {
            // The field is assigned before connect() runs, so a failed connect still leaves a
            // channel object that sendPacket can test with isDisabled and that stop() can close.
            syncChannel = new SyncChannelImpl(omcsConnectionFactory);
            LOGGER.log(Level.INFO, "Created outbound sync channel {0} for transport {1}.", new Object[]{syncChannel, transporterId});
            syncChannel.connect();
            LOGGER.log(Level.INFO, "Started outbound sync channel {0} for transport {1}.", new Object[]{syncChannel, transporterId});
        } catch( Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to start sync outbound channel {0} for transport {1}.", new Object[]{syncChannel, transporterId});
            LOGGER.log(Level.WARNING, null, ex);
        }
    }

    /**
     * Start the listeners of transporter.
     */
    public void listen() {
        try {
            // A failed connect is logged and listening still starts; replies posted later through
            // sendOneWayPacket check isDisabled on this channel and trigger recovery then.
            outboundChannel = new OutboundChannelImpl(omcsConnectionFactory);
            LOGGER.log(Level.INFO, "Created outbound temporary channel {0} for transport {1}.", new Object[]{outboundChannel, transporterId});
            outboundChannel.connect();
            LOGGER.log(Level.INFO, "Started outbound temporary channel {0} for transport {1}.", new Object[]{outboundChannel, transporterId});
        } catch( Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to start outbound temporary channel {0} for transport {1}.", new Object[]{outboundChannel, transporterId});
            LOGGER.log(Level.WARNING, ex.getMessage(), ex);
        }
        // Each of the first two calls pauses one second before starting its thread, so listen()
        // takes at least two seconds before the worker pools are created.
        startCommandListenThread();
        startActivationListenThread();
        startRuntimeListenThread();
        startAsyncRuntimeListenThread();
    }
    
    /**
     * The command listener gets no destination name, so its loop calls the no-argument receive().
     * The listener reference is copied into the thread now, so addReceiver must be called before
     * listen() for messages to reach it.
     */
    protected void startCommandListenThread() {
        createCommandInboundChannel();
        ListenThread t = new ListenThread();
        t.setTransporter(this);
        t.setChannel(receiveCommandChannel);
        t.setTransporterListener(this.transporterListener);
        t.setWorkerThreadID("CPI_SAAS_COMMAND_CHANNELThread");
        //sleep for a second
        try {
            // An interrupt is swallowed here, so the pause just ends early and the thread still
            // starts.
            Thread.sleep(PAUSE_INTERVAL);
        } catch (InterruptedException e) {
            //ignore
        }
        // This listener runs on a dedicated thread rather than in a pool.
        t.start();
        
    }
    
    protected void startActivationListenThread() {
        createActivationInboundChannel();
        ListenThread t = new ListenThread();
        t.setTransporter(this);
        t.setChannel(receiveActivationChannel);
        t.setTransporterListener(this.transporterListener);
        // Setting a destination name makes the loop call receive(name) instead of the no-argument
        // receive().
        t.setReceiveChannelDestinationName("CPI_ACTIVATION_CHANNEL");
        t.setWorkerThreadID("CPI_ACTIVATION_CHANNELThread");
        //sleep for a second
        try {
            Thread.sleep(PAUSE_INTERVAL);
        } catch (InterruptedException e) {
            //ignore
        }
        t.start();
        
    }
    
    protected void startRuntimeListenThread() {
        // The count comes from configuration. The async method overwrites this same field, so
        // afterwards it holds the async count, which stop() uses only for logging.
        numberOfWorkers = CpiUtils.getWorkersThreadCount();
        // The pool is the same size as the number of submitted loops, so each never-ending loop
        // gets its own pool thread. A count of zero or less makes Executors.newFixedThreadPool
        // throw IllegalArgumentException.
        executorService = Executors.newFixedThreadPool(numberOfWorkers);
        LOGGER.log(Level.INFO, "Initializing and configuring workers to the pool.");
        for (int i = 0; i < numberOfWorkers; i++) {
            // Each worker owns a separate channel. For example, a count of 4 gives four channels
            // and four loops, all receiving from the request/response destination.
            RuntimeInboundChannelImpl runtimeInboundChannel = createRuntimeInboundChannel();
            receiveRuntimeChannels.add(runtimeInboundChannel);
            ListenThread t = new ListenThread();
            t.setTransporter(this);
            t.setChannel(runtimeInboundChannel);
            t.setTransporterListener(this.transporterListener);
            t.setReceiveChannelDestinationName("CPI_RUNTIME_REQ_RES_CHANNEL");
            t.setWorkerThreadID("CPI_RUNTIME_REQ_RES_CHANNEL_worker_" + i);
            LOGGER.log(Level.INFO, "Adding thread with ID {0} to the pool in CpiAgentTransporter.", t.getWorkerThreadID());
            // The ListenThread is submitted as a Runnable, so its run() executes on a pool thread
            // and the ListenThread's own thread is never started.
            executorService.submit(t);
        }
        LOGGER.log(Level.INFO, "Started {0} workers.", numberOfWorkers);
    }
    
    protected void startAsyncRuntimeListenThread() {
        numberOfWorkers = CpiUtils.getWorkersThreadCount();
        // A separate pool keeps async workers from competing with request/response workers for
        // threads.
        asyncExecutorService = Executors.newFixedThreadPool(numberOfWorkers);
        LOGGER.log(Level.INFO, "Initializing and configuring workers to the pool.");
        for (int i = 0; i < numberOfWorkers; i++) {
            AsyncRuntimeInboundChannelImpl asyncRuntimeInboundChannel = createAsyncRuntimeInboundChannel();
            receiveAsyncRuntimeChannels.add(asyncRuntimeInboundChannel);
            ListenThread t = new ListenThread();
            t.setTransporter(this);
            t.setChannel(asyncRuntimeInboundChannel);
            t.setTransporterListener(this.transporterListener);
            t.setReceiveChannelDestinationName("CPI_RUNTIME_CHANNEL");
            t.setWorkerThreadID("CPI_RUNTIME_CHANNEL_worker_" + i);
            LOGGER.log(Level.INFO, "Adding thread with ID {0} to the pool in CpiAgentTransporter.", t.getWorkerThreadID());
            asyncExecutorService.submit(t);
        }
        LOGGER.log(Level.INFO, "Started {0} workers.", numberOfWorkers);
    }

    /**
     * Creates the inbound channel to receive command messages from the cloud.
     */
    protected void createCommandInboundChannel() {
        // A connect failure leaves the field set to an unstarted channel; the loop's first pass
        // sees isStarted() false and retries through checkChannelHealth.
        receiveCommandChannel = new CommandInboundChannelImpl(omcsConnectionFactory);
        LOGGER.log(Level.INFO, "Created inbound command channel {0} for transport {1}.", new Object[]{receiveCommandChannel, transporterId});
        try {
            receiveCommandChannel.connect();
            LOGGER.log(Level.INFO, "Started inbound command channel {0} for transport {1}.", new Object[]{receiveCommandChannel, transporterId});
        } catch (CpiException e) {
            LOGGER.log(Level.WARNING, "Unable to start inbound command channel {0} for transport {1}.", new Object[]{receiveCommandChannel, transporterId});
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
    }
    
    /**
     * Creates the inbound channel to receive request/response messages from the cloud.
     * 
     * @return the RuntimeInboundChannelImpl object
     * 
     */
    protected RuntimeInboundChannelImpl createRuntimeInboundChannel() {
        RuntimeInboundChannelImpl receiveRuntimeChannel = new RuntimeInboundChannelImpl(omcsConnectionFactory);
        LOGGER.log(Level.INFO, "Created inbound runtime channel {0} for transport {1}.", new Object[]{receiveRuntimeChannel, transporterId});
        try {
            // On failure the channel is still returned and registered; its worker then blocks in
            // checkChannelHealth until the connection succeeds or the transporter stops.
            receiveRuntimeChannel.connect();
            LOGGER.log(Level.INFO, "Started inbound runtime channel {0} for transport {1}.", new Object[]{receiveRuntimeChannel, transporterId});
        } catch (CpiException e) {
            LOGGER.log(Level.WARNING, "Unable to start inbound runtime channel {0} for transport {1}.", new Object[]{receiveRuntimeChannel, transporterId});
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
        return receiveRuntimeChannel;
    }
    
    /**
     * Creates the inbound channel to receive async messages from the cloud.
     * 
     * @return the AsyncRuntimeInboundChannelImpl object
     * 
     */
    protected AsyncRuntimeInboundChannelImpl createAsyncRuntimeInboundChannel() {
        AsyncRuntimeInboundChannelImpl receiveAsyncRuntimeChannel = new AsyncRuntimeInboundChannelImpl(omcsConnectionFactory);
        LOGGER.log(Level.INFO, "Created async inbound runtime channel {0} for transport {1}.", new Object[]{receiveAsyncRuntimeChannel, transporterId});
        try {
            // As with the runtime channel, a failed connect is only logged, and the worker loop
            // does the retrying.
            receiveAsyncRuntimeChannel.connect();
            LOGGER.log(Level.INFO, "Started async inbound runtime channel {0} for transport {1}.", new Object[]{receiveAsyncRuntimeChannel, transporterId});
        } catch (CpiException e) {
            LOGGER.log(Level.WARNING, "Unable to start async inbound runtime channel {0} for transport {1}.", new Object[]{receiveAsyncRuntimeChannel, transporterId});
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
        return receiveAsyncRuntimeChannel;
    }
    
    /**
     * Creates the inbound channel to receive activation messages from the cloud.  
     */
    protected void createActivationInboundChannel() {
        // Both an agentInstanceId of a'b and a message without the property match: the selector
        // becomes "agentInstanceId IS NULL OR agentInstanceId='a''b'". If the property is absent,
        // string concatenation turns the null value into the text null inside the quotes.
        String agentInstanceId = CpiUtils.getConfigurationProperty("agentInstanceId");
        // quotes are doubled so the value stays a single selector string literal
        String selectorValue = agentInstanceId == null ? null : agentInstanceId.replace("'", "''");
        ConsumeOptions customOptions = new ConsumeOptions();
        customOptions.setMessageSelector("agentInstanceId IS NULL OR agentInstanceId='" + selectorValue + "'");
        receiveActivationChannel = new ActivationInboundChannelImpl(omcsConnectionFactory, customOptions);
        LOGGER.log(Level.INFO, "Created inbound activation channel {0} for transport {1} and consumeOption {2}.", new Object[]{receiveActivationChannel, transporterId, customOptions});
        try {
            
            // Failure leaves an unconnected channel in the field, to be retried by the loop's
            // health check.
            receiveActivationChannel.connect();
            LOGGER.log(Level.INFO, "Started inbound activation channel {0} for transport {1}.", new Object[]{receiveActivationChannel, transporterId});
        } catch (CpiException e) {
            LOGGER.log(Level.WARNING, "Unable to start inbound activation channel {0} for transport {1}.", new Object[]{receiveActivationChannel, transporterId});
            LOGGER.log(Level.WARNING, e.getMessage(), e);
        }
    }

    @Override
    public Object send(Object data) {
        // Any argument that is not a CpiMessage fails with ClassCastException.
        return sendPacket((CpiMessage) data);
    }
    
    private boolean isGroundOneWayMessage(CpiMessage m) {
        if (m != null && m.getHeaders() != null) {
            // A missing COMMAND_TYPE header gives null and so false. A header of another type
            // throws ClassCastException.
            CpiCommandType commandType = (CpiCommandType) m.getHeaders().get("COMMAND_TYPE");
            if (commandType == CpiCommandType.GROUND_CLOUD_RUNTIME) {
                return true;
            }
        }
        return false;
    }

    private boolean isGroundReqResMessage(CpiMessage m) {
        if (m != null && m.getHeaders() != null) {
            // The result is true only for GROUND_CLOUD_RUNTIME_SYNC, so at most one of the two
            // type checks can match a message.
            CpiCommandType commandType = (CpiCommandType) m.getHeaders().get("COMMAND_TYPE");
            if (commandType == CpiCommandType.GROUND_CLOUD_RUNTIME_SYNC) {
                return true;
            }
        }
        return false;
    }

    private CpiMessage sendPacket(CpiMessage packet) {
        // Fails fast while the sync channel is disabled. A single recovery thread per channel
        // works in the background, and the caller gets an unchecked exception.
        if (syncChannel.isDisabled()) {
            startRecovery(syncChannel);
            throw new RuntimeException
            ("Agent temporarily unavailable for message processing due to Oracle Messaging Cloud Service connectivity issues. Message processing will resume after recovery.");
        }
        CpiMessage response = null;
        try {
            // One-way and synchronous ground messages go to different destinations. A message of
            // neither type is not sent: response stays null, the listener receives null, and null
            // is returned.
            if (isGroundOneWayMessage(packet)) {
                response = syncChannel.syncSend(packet, "CPI_G2C_RUNTIME_CHANNEL");
            } else if (isGroundReqResMessage(packet)) {
                response = syncChannel.syncSend(packet, "CPI_G2C_SYNC_REQ_RES_CHANNEL");
            }
        } catch (CpiException e) {
                //notify exception to  be sent back 
                response = packet;
                // On a send failure the request object itself becomes the response: it is marked
                // ERROR, and the exception is stored under the ERROR header before the header map
                // is set back on the message.
                response.setMessageType(CpiMessageType.ERROR);
                response.getHeaders().put("ERROR", e);
                response.setHeaders(response.getHeaders());
        }
        LOGGER.log(Level.INFO, "Received response {0} for request message {1}. Sending to listener for response processing.", new Object[]{response, packet});
        // The listener is called synchronously on the caller's thread before the response is
        // returned, so a listener must already be registered.
        this.transporterListener.received(response, this);
        return response;
    }

    /**
     * Sends a loopback one way message to a temporary outbound channel.
     * @param packet 
     */
    protected void sendOneWayPacket(CpiMessage packet) {
        // When the channel is disabled, the RuntimeException thrown here reaches the calling
        // ListenThread's catch block, which logs it and pauses one second.
        if (outboundChannel.isDisabled()) {
            startRecovery(outboundChannel);
            throw new RuntimeException
            ("Agent temporarily unavailable for message processing due to Oracle Messaging Cloud Service connectivity issues. Message processing will resume after recovery.");
        }
        try {
            outboundChannel.send(packet);
        } catch (CpiException e) {
            // Send failures are never rethrown; an invalid destination is logged at INFO and
            // anything else at SEVERE.
            if (CpiOmcsUtils.isInvalidDestinationException(e)) {
                LOGGER.log(Level.INFO, e.getMessage());
            } else {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    private synchronized void startRecovery(AbstractChannel channel) {
        // Synchronization makes concurrent callers for one channel start at most one recovery
        // thread. A finished thread is replaced: if a thread has ended and the channel is disabled
        // again, a new thread is created and stored under the same key.
        RecoveryThread running = recoveryThreads.get(channel);
        if (running != null && running.isAlive()) {
            return;
        }
        RecoveryThread t = new RecoveryThread();
        t.setChannel(channel);
        recoveryThreads.put(channel, t);
        t.start();
    }

    /**
     * Get the transporter ID. 
     */
    @Override
    public String getId() {
        return transporterId;
    }

    /**
     * Add an adapter to the list of receivers of inbound messages.
     */
    @Override
    public void addReceiver(CpiTransporterListener callback) {
        // Only one listener is kept, and a new registration replaces the previous one.
        this.transporterListener = callback;
    }

    /**
     * Remove an adapter from the list of receivers.
     */
    @Override
    public void removeReceiver(CpiTransporterListener callback) {
        // The argument is ignored; whichever listener is registered is cleared.
        this.transporterListener = null;
    }

    /**
     * Stops the transporter, closes its channels and notifies the listener.
     */
    public void stop() {
        // The flag is cleared first so every receive and reconnect loop exits at its next check
        // instead of retrying channels that are about to close.
        connectedFlag = false;
        // Both helpers shut down their executor without a null check, so stop() expects listen()
        // to have run.
        safeCloseRuntimeChannels();
        safeCloseAsyncRuntimeChannels();
        if(receiveActivationChannel != null) {
            LOGGER.log(Level.INFO, "Closing inbound activation channel {0} ", receiveActivationChannel);       
            receiveActivationChannel.close();
        }
        if(receiveCommandChannel != null) {
            LOGGER.log(Level.INFO, "Closing inbound channel {0} ", receiveCommandChannel);       
            receiveCommandChannel.close();
        }
        if(syncChannel != null) {
            LOGGER.log(Level.INFO, "Closing outbound channel {0} ", syncChannel);       
            syncChannel.close();
        }
        if (outboundChannel != null) {
            LOGGER.log(Level.INFO, "Closing temporary outbound channel {0} ", outboundChannel);       
            outboundChannel.close();
        }
        LOGGER.log(Level.INFO, "Removing transporter {0} with id {1}.", new Object[]{this, transporterId});
        // The listener is told after all channels are closed and before the connection factory is
        // destroyed, so it must still be registered at this point.
        this.transporterListener.closed(this);
        if (this.omcsConnectionFactory != null) {
            this.omcsConnectionFactory.destroy();
        }
    }

    
    private void safeCloseRuntimeChannels() {
        for (RuntimeInboundChannelImpl channel : receiveRuntimeChannels) {
            if (channel != null) {
                LOGGER.log(Level.INFO, "Closing inbound runtime channel {0} ", channel);
                channel.close();
            }
        }
        LOGGER.log(Level.INFO, "Closing {0} workers gracefully.", numberOfWorkers);
        LOGGER.log(Level.INFO, "Shutting down executor service.");
        // shutdown() interrupts nothing and only stops new tasks; each worker ends when its loop
        // sees connectedFlag false or its closed channel fails.
        executorService.shutdown();
        receiveRuntimeChannels.clear();
    }
    
    private void safeCloseAsyncRuntimeChannels() {
        for (AsyncRuntimeInboundChannelImpl channel : receiveAsyncRuntimeChannels) {
            if (channel != null) {
                LOGGER.log(Level.INFO, "Closing async inbound runtime channel {0} ", channel);
                channel.close();
            }
        }
        LOGGER.log(Level.INFO, "Closing {0} workers gracefully.", numberOfWorkers);
        LOGGER.log(Level.INFO, "Shutting down async executor service.");
        asyncExecutorService.shutdown();
        // Clearing the set lets later code find no async channels to close.
        receiveAsyncRuntimeChannels.clear();
    }
    
    /**
     * Runs one receive, deliver and reply loop for a single inbound channel. All setters must be
     * called before the thread is started or submitted, since run() reads the fields without
     * synchronization.
     */
    class ListenThread extends Thread {
        private CpiTransporterListener listener;
        private AbstractInboundChannel channel;
        private CpiTransporter transporter;
        private String receiveChannelDestinationName;        
        private String workerThreadID;
        
        public void setWorkerThreadID(String workerID) {
            this.workerThreadID = workerID;
        }
        public void setTransporterListener(CpiTransporterListener listener) {
            this.listener = listener;
        }

        public void setTransporter(CpiTransporter transporter) {
            this.transporter = transporter;
        }

        public void setChannel(AbstractInboundChannel channel) {
            this.channel = channel;
        }
        
        public void setReceiveChannelDestinationName(String name) {
            this.receiveChannelDestinationName = name;
        }
        
        public String getWorkerThreadID() {
            return this.workerThreadID;
        }
        
        @Override
        public void run() {
            // The channel's connect may have failed when it was created, so the loop first blocks
            // here until a connection succeeds or stop() is called.
            if (connectedFlag && !channel.isStarted()) {
                checkChannelHealth();
            }
            LOGGER.log(Level.INFO, "Message receiver thread with ID {0} started work.", workerThreadID);
            while (connectedFlag) {
                try {
                    CpiMessage cmsg;
                    // A null destination name, as for the command channel, selects the channel's
                    // default receive().
                    if (receiveChannelDestinationName == null) {
                        cmsg = channel.receive();
                    } else {
                        cmsg = channel.receive(receiveChannelDestinationName);
                    }
                    if (cmsg != null) {
                        try {
                            // The listener runs on this worker thread, so a slow listener delays
                            // further receives on this channel only.
                            listener.received(cmsg, transporter);
                        } catch (Exception e) {
                            //notify exception to  be sent back 
                            cmsg.setMessageType(CpiMessageType.ERROR);
                            // A listener failure does not end the loop: the message is marked
                            // ERROR and carries the exception under the ERROR header.
                            cmsg.getHeaders().put("ERROR", e);
                            cmsg.setHeaders(cmsg.getHeaders());
                            LOGGER.log(Level.SEVERE, "Receive failed - " + e.getMessage(), e);
                        }
                    
                        // Whether delivery succeeded or failed, the same message object, possibly
                        // now an ERROR, is next posted to the temporary outbound channel as the
                        // reply.
                        LOGGER.log(Level.FINER, "Message received by thread with ID {0}", workerThreadID);
                        ((CpiAgentTransporter)transporter).sendOneWayPacket(cmsg);
                    }
                } catch (Exception ex) {
                    // A JMS IllegalStateException as the cause is treated as a broken connection,
                    // so the channel is closed and reconnected. Other failures only log and pause
                    // one second so a repeating error does not spin the loop.
                    if(ex.getCause() != null && ex.getCause() instanceof javax.jms.IllegalStateException ){
                        LOGGER.log(Level.SEVERE, "Receive failed with exception {0}. Starting recovery loop...", ex.getCause().getMessage());
                        channel.close();
                        checkChannelHealth();
                    } else {
                        LOGGER.log(Level.SEVERE, "Receive or reply failed - " + ex.getMessage(), ex);
                        try {
                            Thread.sleep(PAUSE_INTERVAL);
                        } catch (InterruptedException e) {
                            //ignore
                        }
                    }
                }
            }
        }

        protected void checkChannelHealth() {
            // The factory is obtained once per health check and reset only when the failure is
            // classified as an invalid connection.
            OmcsConnectionFactory omcsCF = SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory();
            boolean isConnectionRestored = false;
            // The loop ends only on a successful connect or when stop() clears the flag. Failed
            // attempts close the channel and wait 15 seconds; an interrupt only shortens that
            // wait.
            while (!isConnectionRestored && connectedFlag) {
                try {
                    channel.connect();
                    isConnectionRestored = true;
                } catch (Exception ex1) {
                    LOGGER.log(Level.SEVERE, "Channel {0} is currently disabled for message processing due to {1}. " +                            "Message processing will resume after recovery completes.", new Object[]{channel, ex1.getMessage()});
                    LOGGER.log(Level.FINEST, ex1.getMessage(), ex1);
                    channel.close();
                    //check for invalid connection and fix...
                    if (CpiOmcsUtils.isInvalidConnectionException(ex1)) {
                        omcsCF.reset();
                    }
                    try {
                        Thread.sleep(15000L);
                    } catch (InterruptedException e1) {
                        //ignore
                    }
                }
            }
        }
    }

    /**
     * Repairs a disabled outbound channel in the background. startRecovery creates it, sets the
     * channel and starts it.
     */
    class RecoveryThread extends Thread {
        private AbstractChannel channel;

        public void setChannel(AbstractChannel channel) {
            this.channel = channel;
        }

        @Override
        public void run() {
            OmcsConnectionFactory omcsCF = SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory();
            // The loop condition is checked again after a successful connect, so it ends only once
            // the channel no longer reports disabled or the transporter is stopped.
            while (connectedFlag && channel.isDisabled()) {
                // Closing before each attempt releases the broken state so that connect() starts
                // fresh.
                channel.close();
                try {
                    channel.connect();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Channel {0} is currently disabled for message processing due to {1}. " +
                        "Message processing will resume after recovery completes.", new Object[]{channel, e.getMessage()});
                    LOGGER.log(Level.FINEST, e.getMessage(), e);
                    channel.close();
                    //check for invalid connection and fix...
                    if (CpiOmcsUtils.isInvalidConnectionException(e)) {
                        // Resetting the factory happens only for invalid-connection failures;
                        // other errors simply wait 15 seconds and retry.
                        omcsCF.reset();
                    }
                    try {
                        Thread.sleep(15000L);
                    } catch (InterruptedException e1) {
                        //ignore
                    }
                }
            }
        }
    }

}
