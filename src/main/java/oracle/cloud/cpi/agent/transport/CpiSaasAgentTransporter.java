/*
 * Connects an agent to a messaging backend and moves CpiMessage objects over channels built by
 * ChannelFactory, using either an AQ pool connection factory or a single OMCS connection factory,
 * picked by the constructor flag. The constructor opens a sync request/response channel right
 * away. listen() then opens a one-way outbound channel and starts ListenThread receivers: on AQ
 * one parent G2C listener that starts child listeners as messages arrive, and otherwise one thread
 * each for the ground async and sync request/response destinations. Each received message goes to
 * the registered CpiTransporterListener and is then forwarded on the outbound channel, while
 * send() makes a synchronous request whose response also goes to that listener. A disabled sync or
 * outbound channel makes sends fail at once and starts a RecoveryThread for it, and stop() clears
 * the shared connectedFlag so every loop ends, then closes the channels.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.agent.framework.CpiTransporter;
import oracle.cloud.cpi.agent.framework.CpiTransporterListener;
import oracle.cloud.cpi.agent.transport.aq.AQConstants;
import oracle.cloud.cpi.agent.transport.aq.PoolAQConnectionFactoryFactory;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;
import oracle.cloud.cpi.agent.transport.omcs.SingleOmcsConnectionFactoryFactory;
import oracle.cloud.cpi.agent.transport.util.CpiOmcsUtils;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.CpiMessageType;

public class CpiSaasAgentTransporter implements CpiTransporter {

    private static final Logger LOGGER =
        Logger.getLogger(CpiSaasAgentTransporter.class.getName());

    /**
     * Pause in milliseconds taken before each listener thread starts and after a receive failure
     * that does not need a reconnect.
     */
    private static final long PAUSE_INTERVAL = 1000;

    private final OmcsMessagingServiceURI msUri;
    private final String transporterId;
    private final String name;
    /**
     * Request/response channel, created by connect() during construction and used by sendPacket
     * for every send().
     */
    private AbstractSyncChannel syncChannel;
    private AbstractInboundChannel receiveGroundAsyncRequestChannel;
    private AbstractInboundChannel receiveGroundSyncReqResChannel;
    private AbstractInboundChannel g2cRuntimeListenerChannel;
    /**
     * One-way channel used by sendOneWayPacket; it stays null until listen() runs.
     */
    private AbstractChannel outboundChannel;
    private CpiTransporterListener transporterListener;
    /**
     * Shared with every ListenThread and RecoveryThread, whose loops run only while it is true;
     * volatile so that stop() setting it false is seen by those threads without locking.
     */
    private volatile boolean connectedFlag = true;
    private CpiConnectionFactory cpiConnectionFactory;
    /**
     * Picks the connection factory, the channel implementations, the destination names, and
     * whether G2C listeners are started on demand.
     */
    private boolean isAQBackend = false;
    /**
     * Upper bound on live G2C listener threads, the parent included.
     */
    private static final int MAX_NUMBER_OF_G2C_LISTENERS = 10;
    /**
     * Live listener count: raised in startG2CRuntimeListenerThread and lowered by each
     * ListenThread when its run loop ends, which happens outside the lock, hence the atomic type.
     */
    private AtomicInteger currentNumberOfG2CListeners =
        new AtomicInteger();
    /**
     * Suffix for listener thread ids; it only grows, so ids stay distinct after threads exit, e.g.
     * the first listener is named destination + "_listener_0" and the next "_listener_1".
     */
    private int listenerThreadHistoricalCount = 0;
    /**
     * At most one recovery thread per channel; read and written only inside the synchronized
     * startRecovery.
     */
    private final Map<AbstractChannel, RecoveryThread> recoveryThreads = new HashMap<AbstractChannel, RecoveryThread>();


    /**
     * A null isAQBackend fails when it is unboxed into the primitive field. The connection factory
     * must exist before connect() runs, because connect() passes it to ChannelFactory.
     */
    public CpiSaasAgentTransporter(String id, String name,
                                   Boolean isAQBackend) {

        super();
        msUri = new OmcsMessagingServiceURI();
        this.transporterId = id;
        this.name = name;
        this.isAQBackend = isAQBackend;

        // The AQ branch gets a pooled factory, the other branch a single OMCS factory; stop()
        // relies on this split when it destroys the factory only in the OMCS case.
        if (isAQBackend) {
            cpiConnectionFactory =
                    PoolAQConnectionFactoryFactory.INSTANCE.createAQConnectionFactoryForCloud(true);
        } else {
            cpiConnectionFactory =
                    SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory();
        }

        // Only the sync channel is opened here, so send() can be used before listen(), but
        // received messages and one-way sends need listen() first.
        connect();

    }

    /**
     * An IllegalArgumentException is rethrown so construction fails; any other failure is only
     * logged, and the transporter is still built with syncChannel holding whatever was assigned
     * before the failure.
     */
    private void connect() {

        try {
            syncChannel =
                    ChannelFactory.getInstance().getSyncChannel(cpiConnectionFactory,
                                                                transporterId,
                                                                isAQBackend);
            LOGGER.log(Level.INFO,
                       "Created outbound sync channel {0} for transport {1}.",
                       new Object[] { syncChannel,
                                      this.transporterId });
            // The flag is set before connect() so that it is already on the channel when it
            // connects.
            syncChannel.setSaasFlag(true);
            syncChannel.connect();
            LOGGER.log(Level.INFO,
                       "Started outbound sync channel {0} for transport {1}.",
                       new Object[] { syncChannel,
                                      this.transporterId });
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING,
                       "Unable to start outbound sync channel {0} for transport {1}.",
                       new Object[] { syncChannel,
                                      this.transporterId });
            LOGGER.log(Level.WARNING, null,
                       ex);
        }
    }

    /**
     * A failure to open the outbound channel is only logged; the receiver threads below are
     * started either way.
     */
    public void listen() {

        try {
            outboundChannel =
                    ChannelFactory.getInstance().getOutboundChannel(cpiConnectionFactory,
                                                                    this.transporterId,
                                                                    isAQBackend);
            // Only the AQ outbound implementation has its destination queue name set here; other
            // implementations keep the destination chosen by ChannelFactory.
            if (outboundChannel instanceof AQOutboundChannelImpl) {
                ((AQOutboundChannelImpl)outboundChannel).setDestinationQueueName("CPIG2CRRQ");
            }
            LOGGER.log(Level.INFO,
                       "Created outbound temporary channel {0} for transport {1}.",
                       new Object[] { outboundChannel,
                                      this.transporterId });
            outboundChannel.connect();
            LOGGER.log(Level.INFO,
                       "Started outbound temporary channel {0} for transport {1}.",
                       new Object[] { outboundChannel,
                                      this.transporterId });
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING,
                       "Unable to start outbound temporary channel {0} for transport {1}.",
                       new Object[] { outboundChannel,
                                      this.transporterId });
            LOGGER.log(Level.WARNING,
                       ex.getMessage(),
                       ex);
        }
        // Create the receiver channel(s) and receiver thread(s)
        if (isAQBackend) {
            this.startG2CRuntimeListenerThread(true);
        } else {
            this.startReceiveGroundAsyncThread();
            this.startReceiveGroundSyncThread();
        }
    }

    /**
     * Synchronized so that the limit check, the channel field and the id counter are updated by
     * one caller at a time. Increment-then-check reserves a slot first: with 10 listeners live, an
     * eleventh call raises the count to 11, sees it above the limit, puts it back to 10 and
     * returns without starting a thread.
     */
    protected synchronized void startG2CRuntimeListenerThread(boolean isParent) {

        // Lets make sure we are not going beyond the max number of listener threads
        currentNumberOfG2CListeners.incrementAndGet();
        if (currentNumberOfG2CListeners.get() > MAX_NUMBER_OF_G2C_LISTENERS) {
            currentNumberOfG2CListeners.decrementAndGet();
            LOGGER.log(Level.FINE,
                       "Not starting any more G2C listeners as defined limit of " + MAX_NUMBER_OF_G2C_LISTENERS +
                       " reached.");
            return;
        }

        // Each call creates a new channel and overwrites g2cRuntimeListenerChannel, so the field
        // always refers to the newest listener's channel while older threads keep the reference
        // they were given through setChannel.
        createG2CRuntimeReceiverChannel();
        String destinationName =
            CpiUtils.getG2CRuntimeDestinationName(this.isAQBackend);
        ListenThread t = new ListenThread();
        t.setTransporter(this);
        // Only the call from listen() passes true; children started from ListenThread.run pass
        // false and may exit after idling.
        t.setParent(isParent);
        t.setChannel(g2cRuntimeListenerChannel);
        t.setTransporterListener(transporterListener);
        t.setReceiveChannelDestinationName(destinationName);
        // Post-increment: the id uses the current count, then the count moves on for the next
        // listener.
        String threadId =
            destinationName + "_listener_" + listenerThreadHistoricalCount++;
        t.setListenThreadId(threadId);

        LOGGER.log(Level.INFO,
                   "Starting G2C Listener Thread + " + threadId +
                   "; currentNumberOfG2CListeners.get() : " +
                   currentNumberOfG2CListeners.get());

        // The one-second pause happens while the lock is held, so back-to-back listener starts are
        // spaced at least that far apart; an interrupt only cuts the pause short and the thread
        // still starts.
        try {
            Thread.sleep(PAUSE_INTERVAL);
        } catch (InterruptedException e) {
        }
        t.start();

    }

    /**
     * A connect failure here is only logged; the unstarted channel is still handed to the
     * ListenThread, whose run() sees it is not started and retries through checkChannelHealth.
     */
    protected void createG2CRuntimeReceiverChannel() {
        g2cRuntimeListenerChannel =
                ChannelFactory.getInstance().getInboundChannel(cpiConnectionFactory,
                                                               this.transporterId,
                                                               CpiUtils.getG2CRuntimeDestinationName(this.isAQBackend),
                                                               this.isAQBackend);
        LOGGER.log(Level.INFO,
                   "Created inbound channel {0} for transport {1}.",
                   new Object[] { g2cRuntimeListenerChannel,
                                  this.transporterId });
        try {
            g2cRuntimeListenerChannel.connect();
            LOGGER.log(Level.INFO,
                       "Started inbound channel {0} for transport {1}.",
                       new Object[] { g2cRuntimeListenerChannel,
                                      this.transporterId });
        } catch (CpiException e) {
            LOGGER.log(Level.WARNING,
                       "Unable to start inbound channel {0} for transport {1}.",
                       new Object[] { g2cRuntimeListenerChannel,
                                      this.transporterId });
            LOGGER.log(Level.WARNING,
                       e.getMessage(),
                       e);
        }

    }

    /**
     * This thread gets no id and keeps the default isParent of true, so it never leaves on idle
     * polls.
     */
    protected void startReceiveGroundAsyncThread() {
        createReceiveGroundAsyncChannel();
        ListenThread t = new ListenThread();
        t.setTransporter(this);
        t.setChannel(this.receiveGroundAsyncRequestChannel);
        t.setTransporterListener(transporterListener);
        // Receives from the same G2C runtime destination the channel was created for.
        t.setReceiveChannelDestinationName(CpiUtils.getG2CRuntimeDestinationName(this.isAQBackend));
        try {
            Thread.sleep(PAUSE_INTERVAL);
        } catch (InterruptedException e) {
        }
        t.start();

    }

    /**
     * Same as the async start but for the sync request/response destination; this thread is also a
     * parent and never exits on idle.
     */
    protected void startReceiveGroundSyncThread() {
        createReceiveGroundSyncReqResChannel();
        ListenThread t = new ListenThread();
        t.setTransporter(this);
        t.setChannel(this.receiveGroundSyncReqResChannel);
        t.setTransporterListener(transporterListener);
        t.setReceiveChannelDestinationName(CpiUtils.getG2CSyncReqResDestinationName(this.isAQBackend));
        try {
            Thread.sleep(PAUSE_INTERVAL);
        } catch (InterruptedException e) {
        }
        t.start();

    }

    /**
     * Connect failures are only logged; the listener thread reconnects later when it finds the
     * channel not started.
     */
    protected void createReceiveGroundAsyncChannel() {
        this.receiveGroundAsyncRequestChannel =
                ChannelFactory.getInstance().getInboundChannel(cpiConnectionFactory,
                                                               this.transporterId,
                                                               CpiUtils.getG2CRuntimeDestinationName(this.isAQBackend),
                                                               this.isAQBackend);
        LOGGER.log(Level.INFO,
                   "Created inbound channel {0} for transport {1}.",
                   new Object[] { this.receiveGroundAsyncRequestChannel,
                                  this.transporterId });
        try {
            this.receiveGroundAsyncRequestChannel.connect();
            LOGGER.log(Level.INFO,
                       "Started inbound channel {0} for transport {1}.",
                       new Object[] { this.receiveGroundAsyncRequestChannel,
                                      this.transporterId });
        } catch (CpiException e) {
            LOGGER.log(Level.WARNING,
                       "Unable to start inbound channel {0} for transport {1}.",
                       new Object[] { this.receiveGroundAsyncRequestChannel,
                                      this.transporterId });
            LOGGER.log(Level.WARNING,
                       e.getMessage(),
                       e);
        }
    }

    /**
     * Same pattern as createReceiveGroundAsyncChannel, bound to the sync request/response
     * destination name.
     */
    protected void createReceiveGroundSyncReqResChannel() {
        this.receiveGroundSyncReqResChannel =
                ChannelFactory.getInstance().getInboundChannel(cpiConnectionFactory,
                                                               this.transporterId,
                                                               CpiUtils.getG2CSyncReqResDestinationName(this.isAQBackend),
                                                               this.isAQBackend);
        LOGGER.log(Level.INFO,
                   "Created inbound channel {0} for transport {1}.",
                   new Object[] { this.receiveGroundSyncReqResChannel,
                                  this.transporterId });
        try {
            this.receiveGroundSyncReqResChannel.connect();
            LOGGER.log(Level.INFO,
                       "Started inbound channel {0} for transport {1}.",
                       new Object[] { this.receiveGroundSyncReqResChannel,
                                      this.transporterId });
        } catch (CpiException e) {
            LOGGER.log(Level.WARNING,
                       "Unable to start inbound channel {0} for transport {1}.",
                       new Object[] { this.receiveGroundSyncReqResChannel,
                                      this.transporterId });
            LOGGER.log(Level.WARNING,
                       e.getMessage(),
                       e);
        }
    }

    /**
     * The argument is cast to CpiMessage, so any other type throws ClassCastException.
     */
    @Override
    public Object send(Object data) {
        return sendPacket((CpiMessage)data);
    }

    /**
     * The COMMAND_TYPE header picks the syncSend overload and destination. Activation and
     * deactivation go to the activation destination, RUNTIME and RUNTIME_SYNC go to the C2G
     * runtime destination, HEALTH goes through the overload that takes an AQConstants value, and
     * anything else, including a missing header, uses the channel's default.
     */
    private CpiMessage sendPacket(CpiMessage packet) {
        // If the sync channel is disabled do not send
        if (this.syncChannel.isDisabled()) {
            // Recovery is started before the throw, so the caller fails at once while reconnection
            // runs in the background; further sends during an alive recovery do not start a second
            // thread.
            startRecovery(syncChannel);
            throw new RuntimeException("Agent temporarily unavailable for message processing due to Oracle Messaging Cloud Service connectivity issues. Message processing will resume after recovery.");
        }
        // Each path below either assigns a response or replaces it with the request, so response
        // is set before it is logged.
        CpiMessage response = null;
        try {
            if (isActivationMessage(packet) || isDeactivationMessage(packet)) {
                response =
                        syncChannel.syncSend(packet, CpiUtils.getActivationDestinationName(this.isAQBackend));
            } else if (isRuntimeMessage(packet)) {
                response =
                        syncChannel.syncSend(packet, CpiUtils.getC2GRuntimeDestinationName(this.isAQBackend));
            } else if (isHealthMessage(packet)) {
                response =
                        syncChannel.syncSend(packet, AQConstants.DEFAULT_SYNC_HEALTH_WAIT_INTERVAL);
            } else {
                response = syncChannel.syncSend(packet);
            }
        } catch (CpiException e) {
            // On failure the request object itself becomes the response: its type is set to ERROR
            // and the exception is stored under the "ERROR" header, so the caller and the listener
            // both receive the changed request.
            response = packet;
            response.setMessageType(CpiMessageType.ERROR);
            response.getHeaders().put("ERROR", e);
            response.setHeaders(response.getHeaders());
        }

        LOGGER.log(Level.INFO,
                   "Received response {0} for request message {1}. Sending to listener for response processing.",
                   new Object[] { response.getId(),
                                  packet.getId() });
        // The listener is told about every response, error ones included, before it is returned,
        // so a receiver must have been registered with addReceiver.
        transporterListener.received(response,
                                     this);
        return response;
    }

    /**
     * A null message or null headers give false; the header value is cast to CpiCommandType, so a
     * header of another type throws ClassCastException.
     */
    private boolean isActivationMessage(CpiMessage m) {
        if ((m != null) && (m.getHeaders() != null)) {
            if ((CpiCommandType)m.getHeaders().get("COMMAND_TYPE") ==
                CpiCommandType.ACTIVATION)
                return true;
        }
        return false;
    }

    /**
     * Same header test as isActivationMessage, matching HEALTH.
     */
    private boolean isHealthMessage(CpiMessage m) {
        if ((m != null) && (m.getHeaders() != null)) {
            if ((CpiCommandType)m.getHeaders().get("COMMAND_TYPE") ==
                CpiCommandType.HEALTH)
                return true;
        }
        return false;
    }

    /**
     * Same header test, matching DEACTIVATION.
     */
    private boolean isDeactivationMessage(CpiMessage m) {
        if ((m != null) && (m.getHeaders() != null)) {
            if ((CpiCommandType)m.getHeaders().get("COMMAND_TYPE") ==
                CpiCommandType.DEACTIVATION)
                return true;
        }
        return false;
    }

    /**
     * True only for RUNTIME_SYNC; isRuntimeMessage already covers this type when sendPacket routes
     * it.
     */
    private boolean isSyncRuntimeMessage(CpiMessage m) {
        if ((m != null) && (m.getHeaders() != null)) {
            if ((CpiCommandType)m.getHeaders().get("COMMAND_TYPE") ==
                CpiCommandType.RUNTIME_SYNC)
                return true;
        }
        return false;
    }

    /**
     * Both runtime command types count, so sync and async runtime requests share one destination
     * in sendPacket.
     */
    private boolean isRuntimeMessage(CpiMessage m) {
        if ((m != null) && (m.getHeaders() != null)) {
            CpiCommandType commandType =
                (CpiCommandType)m.getHeaders().get("COMMAND_TYPE");
            if (commandType == CpiCommandType.RUNTIME ||
                commandType == CpiCommandType.RUNTIME_SYNC)
                return true;
        }
        return false;
    }

    /**
     * Called by listener threads to forward each received message. If the channel is disabled, the
     * RuntimeException thrown here lands in ListenThread.run's outer catch, which logs it and
     * pauses before the next receive.
     */
    protected void sendOneWayPacket(CpiMessage packet) {
        // If the outbound channel is disabled do not send
        if (this.outboundChannel.isDisabled()) {
            startRecovery(outboundChannel);
            throw new RuntimeException("Agent temporarily unavailable for message processing due to Oracle Messaging Cloud Service connectivity issues. Message processing will resume after recovery.");
        }
        try {
            this.outboundChannel.send(packet);
        } catch (CpiException e) {
            // Invalid-destination failures are logged at INFO without a stack trace and any other
            // send failure at SEVERE; neither is rethrown, so the listener loop continues.
            if (CpiOmcsUtils.isInvalidDestinationException(e)) {
                LOGGER.log(Level.INFO,
                           e.getMessage());
            } else {
                LOGGER.log(Level.SEVERE,
                           e.getMessage(),
                           e);
            }
        }
    }

    /**
     * A finished recovery thread left in the map is replaced by a new one, so a channel that
     * becomes disabled again can be recovered again.
     */
    private synchronized void startRecovery(AbstractChannel channel) {
        RecoveryThread running = recoveryThreads.get(channel);
        if (running != null && running.isAlive()) {
            return;
        }
        RecoveryThread t = new RecoveryThread();
        t.setChannel(channel);
        recoveryThreads.put(channel, t);
        t.start();
    }

    @Override
    public String getId() {
        return transporterId;
    }

    @Override
    public void addReceiver(CpiTransporterListener callback) {
        this.transporterListener = callback;
    }

    @Override
    public void removeReceiver(CpiTransporterListener callback) {
        this.transporterListener = null;
    }


    /**
     * The flag is cleared first so no receive or recovery loop starts another reconnect attempt
     * while the channels are being closed; afterwards inbound channels, the sync channel and the
     * outbound channel are closed, then the listener is told the transporter closed.
     */
    public void stop() {
        this.connectedFlag = false;
        if (this.receiveGroundAsyncRequestChannel != null) {
            LOGGER.log(Level.INFO,
                       "Closing inbound channel {0} ",
                       this.receiveGroundAsyncRequestChannel);
            this.receiveGroundAsyncRequestChannel.close();
        }
        if (this.receiveGroundSyncReqResChannel != null) {
            LOGGER.log(Level.INFO,
                       "Closing inbound channel {0} ",
                       this.receiveGroundSyncReqResChannel);
            this.receiveGroundSyncReqResChannel.close();
        }
        if (g2cRuntimeListenerChannel != null) {
            LOGGER.log(Level.INFO,
                       "Closing inbound channel {0} ",
                       this.g2cRuntimeListenerChannel);
            this.g2cRuntimeListenerChannel.close();
        }
        if (this.syncChannel != null) {
            LOGGER.log(Level.INFO,
                       "Closing outbound channel {0} ",
                       this.syncChannel);
            this.syncChannel.close();
        }
        if (this.outboundChannel != null) {
            LOGGER.log(Level.INFO,
                       "Closing temporary outbound channel {0} ",
                       this.outboundChannel);
            this.outboundChannel.close();
        }
        LOGGER.log(Level.INFO,
                   "Removing transporter {0} with id {1}.",
                   new Object[] { this,
                                  this.transporterId });
        // Needs a registered listener; after removeReceiver the field is null.
        this.transporterListener.closed(this);
        // In the non-AQ case the constructor obtained the factory from
        // createOmcsConnectionFactory, which is what the cast relies on; the AQ pool factory is
        // not destroyed here.
        if (this.cpiConnectionFactory != null && !isAQBackend) {
            ((OmcsConnectionFactory)this.cpiConnectionFactory).destroy();
        }
    }

    /**
     * Every setter is called before start(), and Thread.start makes those values visible to run()
     * without further synchronization.
     */
    class ListenThread extends Thread {
        private CpiTransporterListener listener;
        private AbstractInboundChannel channel;
        private CpiTransporter transporter;
        private String receiveChannelDestinationName;
        private String listenThreadId;
        /**
         * Defaults to true, so a thread that never calls setParent behaves as a parent and never
         * exits on idle polls.
         */
        private boolean isParent = true;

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

        public void setListenThreadId(String listenThreadId) {
            this.listenThreadId = listenThreadId;
        }

        public void setParent(boolean parent) {
            isParent = parent;
        }

        /**
         * A channel whose connect failed at creation is not started, so the thread first blocks in
         * checkChannelHealth until it connects or stop() is called.
         */
        public void run() {

            if (connectedFlag && !this.channel.isStarted()) {
                checkChannelHealth();
            }

            LOGGER.log(Level.INFO,
                       "Message receiver thread for channel {0} started work.",
                       channel.getDestinationName());

            // Counts empty polls only and is never reset by a received message. A child stops on
            // its eleventh empty poll, when the value compared is 10; a parent keeps polling.
            int freePollCycle = 0;
            // This is placed in a try catch loop so even if there is an exception or failure in receiving
            // the thread is still listening
            while (connectedFlag) {
                try {
                    // A null result means no message arrived and counts as an empty poll.
                    CpiMessage cmsg = receiveMessage();

                    //G2C Async Runtime Msg
                    if (cmsg != null) {
                        // send to the consumer
                        try {
                            // On AQ each received message tries to add a child listener, up to the
                            // limit, so listeners grow with traffic; the MessageId header is also
                            // copied into CorrMsgId before the message goes to the listener.
                            if (isAQBackend) {
                                startG2CRuntimeListenerThread(false);
                                String messageId =
                                    (String)cmsg.getHeaders().get("MessageId");
                                cmsg.getHeaders().put("CorrMsgId",
                                                      messageId);
                            }
                            this.listener.received(cmsg,
                                                   transporter);
                        } catch (Exception e) {
                            // A listener failure turns the message into an ERROR message carrying
                            // the exception in the "ERROR" header; it is still forwarded below.
                            cmsg.setMessageType(CpiMessageType.ERROR);
                            cmsg.getHeaders().put("ERROR", e);
                            cmsg.setHeaders(cmsg.getHeaders());
                            LOGGER.log(Level.SEVERE,
                                       "Receive failed - " + e.getMessage(),
                                       e);
                        }
                        // After this log line the message, normal or marked as error, is sent on
                        // the outbound channel via sendOneWayPacket.
                        LOGGER.log(Level.FINEST,
                                   "Message received by thread channel {0}",
                                   channel.getDestinationName());
                        ((CpiSaasAgentTransporter)transporter).sendOneWayPacket(cmsg);
                    } else {
                        // Lets stay alive for first 10 poll cycles no matter what....
                        // After that we will exit(die) if this is not parent
                        // Parent is never expected to go away
                        if (freePollCycle++ == 10 && !this.isParent)
                            break;
                    }
                } catch (Exception ex) {
                    // When the cause is a JMS IllegalStateException, the channel is closed and
                    // reconnected through checkChannelHealth before the next receive; any other
                    // failure is logged and retried on the same channel after the one-second
                    // pause.
                    if (ex.getCause() != null &&
                        ex.getCause() instanceof javax.jms.IllegalStateException) {
                        LOGGER.log(Level.SEVERE,
                                   "Receive failed with exception {0}. Starting recovery loop...",
                                   ex.getCause().getMessage());
                        channel.close();
                        checkChannelHealth();
                    } else {
                        LOGGER.log(Level.SEVERE,
                                   "Receive or reply failed - " + ex.getMessage(),
                                   ex);
                        try {
                            Thread.sleep(PAUSE_INTERVAL);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
            // Reached after stop() or a child's idle exit; the thread closes its own channel and
            // gives back its place in the listener count.
            channel.close();
            currentNumberOfG2CListeners.decrementAndGet();
            LOGGER.log(Level.INFO,
                       "G2C listener with the following id closed : " +
                       this.listenThreadId);
        }


        /**
         * Every thread started by this class sets a destination name, so the named receive is the
         * one used; the no-argument receive serves only a thread without one.
         */
        protected CpiMessage receiveMessage() throws CpiException {
            CpiMessage cmsg = null;
            if (this.receiveChannelDestinationName == null) {
                cmsg = this.channel.receive();
            } else {
                cmsg = this.channel.receive(this.receiveChannelDestinationName);
            }
            return cmsg;
        }

        /**
         * Tries to connect every 15 seconds until it succeeds or stop() clears the flag. After
         * each failure the channel is closed so the next attempt starts fresh, and an
         * invalid-connection failure also resets the OMCS factory obtained here. Interrupts only
         * shorten the wait.
         */
        protected void checkChannelHealth() {
            OmcsConnectionFactory omcsCF =
                SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory();
            boolean isConnectionRestored = false;
            // Loop till channel becomes enabled again
            while (!isConnectionRestored && connectedFlag) {
                try {
                    channel.connect();
                    // Connection restored lets come out of the loop
                    isConnectionRestored = true;
                } catch (Exception ex1) {
                    // Log the connection exception
                    // sleep for a period of time if this is a connection exception or while retry is on
                    LOGGER.log(Level.SEVERE,
                               "Channel {0} is currently disabled for message processing due to {1}. Message processing will resume after recovery completes.",
                               new Object[] { channel,
                                              ex1.getMessage() });
                    LOGGER.log(Level.FINEST,
                               ex1.getMessage(),
                               ex1);
                    channel.close();
                    if (CpiOmcsUtils.isInvalidConnectionException(ex1)) {
                        omcsCF.reset();
                    }
                    try {
                        // sleep for 15 seconds before checking the connection again
                        Thread.sleep(15000L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Started only through startRecovery for a disabled sync or outbound channel; it ends once the
     * channel no longer reports disabled or stop() clears the flag.
     */
    class RecoveryThread extends Thread {
        private AbstractChannel channel;

        public void setChannel(AbstractChannel channel) {
            this.channel = channel;
        }

        /**
         * Each pass closes the channel before connecting, so a half-open connection is discarded.
         * On failure the channel is closed again, an invalid-connection failure resets the OMCS
         * factory, and the thread waits 15 seconds before the loop checks the channel again.
         */
        public void run() {
            OmcsConnectionFactory omcsCF =
                SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory();
            // Loop till channel becomes enabled again
            while (connectedFlag && channel.isDisabled()) {
                channel.close();
                try {
                    channel.connect();
                } catch (Exception ex) {
                    // Log the connection exception
                    // sleep for a period of time if this is a connection exception or while retry is on
                    LOGGER.log(Level.SEVERE,
                               "Channel {0} is currently disabled for message processing due to {1}. Message processing will resume after recovery completes.",
                               new Object[] { channel,
                                              ex.getMessage() });
                    LOGGER.log(Level.FINEST,
                               ex.getMessage(),
                               ex);
                    channel.close();
                    if (CpiOmcsUtils.isInvalidConnectionException(ex)) {
                        omcsCF.reset();
                    }
                    try {
                        // sleep for 15 seconds before checking the connection again
                        Thread.sleep(15000L);
                    } catch (InterruptedException e) {
                    }
                }
            }

        }

    }

}
