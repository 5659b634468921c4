/*
 * Polls a remote dequeue REST resource in a loop, turns each returned payload into a CpiMessage
 * and hands it to a cached thread pool. There a ProcessorTask runs the adapter command under a
 * timeout and posts the reply to the response queue. The poll wait adapts: it halves toward 250 ms
 * when a message arrives and doubles toward 4000 ms when a payload yields no message. Non-OK
 * statuses raise a single down notification per outage and can stop the loop after a sustained
 * error window, and the next payload raises an up notification. setTransporter must be called
 * before run, because every poll and every reply casts the shared transporter to
 * CpiAgentAQTransporter.
 */
package oracle.cloud.cpi.agent.transport;

import java.net.ConnectException;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import oracle.cloud.cpi.agent.framework.CpiCommandBus;
import oracle.cloud.cpi.agent.framework.CpiTransporter;
import oracle.cloud.cpi.agent.framework.CpiTransporterListener;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.CpiMessageType;

/**
 * Runs on its own thread until connectedFlag is cleared, either through setConnectedFlag(false) or
 * by the loop itself on termination or OutOfMemoryError.
 */
public class AQConsumer implements Runnable{

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = Logger.getLogger(AQConsumer.class.getName());


    private CpiTransporterListener listener;

    /**
     * Package-visible and shared with the inner tasks, which use it to execute commands and send
     * replies; it stays null until setTransporter is called.
     */
    CpiTransporter transporter;

    /**
     * AQ Resource URI
     */
    private final String aqResourceURI;

    /**
     * Authentication string (username:password)
     */
    private static String authString = null;

    /**
     * Encoded authentication string sent as the agent token
     */
    private static String authStringEnc = null;

    /**
     * CPI command bus
     */
    private CpiCommandBus cpiCommandBus;

    /**
     * Sent in the queueName header of every dequeue call.
     */
    private String requestQueue = null;

    /**
     * Written into each reply's queueName header by ProcessorTask.
     */
    private String responseQueue = null;

    /**
     * Holds a single listener; addIcsStateChangeListener replaces any earlier one.
     */
    private ICSStateChangeListener icsStateChangeListener = null;

    /**
     * True from a down notification until the next up notification, so repeated failures notify
     * the listener only once.
     */
    private boolean icsStateChanged = false;

    /**
     * Keeps the poller running while set
     */
    private volatile boolean connectedFlag=true;

    /**
     * The credentials are loaded here, but polling cannot start until a transporter has been set.
     */
    public AQConsumer(CpiCommandBus cpiCommandBus, String reqQueue, String resQueue){
        this.requestQueue = reqQueue;
        this.responseQueue = resQueue;
        this.aqResourceURI = CpiUtils.getSaasAgentAQUri()+"/dequeue";
        this.cpiCommandBus = cpiCommandBus;
        init();
    }

    /**
     * Joins username and password as username:password and Base64-encodes the result for the
     * Agent-Token header. The fields are static, so every instance sees the values from the latest
     * successful init. A failure is only logged and leaves them unchanged, still null if never
     * set.
     */
    private void init() {

        try {

            AQConsumer.authString = CpiUtils.getAgentAppIdCredentials().get("username") + ":" + CpiUtils.getAgentAppIdCredentials().get("password");
            AQConsumer.authStringEnc = Base64.getEncoder().encodeToString(AQConsumer.authString.getBytes());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
        }
    }

    public void addIcsStateChangeListener(final ICSStateChangeListener listener) {
        this.icsStateChangeListener = listener;
    }

    /**
     * Each cycle marks consuming, sends a blocking GET whose waitInterval header carries the
     * current poll interval, then branches on the status. The cached pool lives across cycles and
     * is shut down only after the loop ends.
     */
    @Override
    public void run() {
        // Later values are this start value doubled or halved, clamped to the 250 to 4000 ms
        // range.
        long pollingFrequency = 1000; // set a very conservative time on when to start the poller.
        final long min_pollingFrequency = 250;
        final long max_pollingFrequency = 4000;

        // Start of the current error window; -1 until the first cycle sets it.
        long startTime = -1;
        // Stays true across consecutive decommission-type errors so startTime is not moved,
        // letting the elapsed time cover the whole run of errors.
        boolean errorSecFlag = false;
        ExecutorService processorExecutorService = Executors.newCachedThreadPool();
        // When set, any non-200 status counts toward termination, not only 404, 403 and 401.
        boolean terminateOnAllErrorsFlag = CpiUtils.isAgentTerminationOnAllErrorCodes();
        while (connectedFlag) {

            Response response = null;
            try {
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.log(Level.FINER, "Starting new poll cycle with interval {0} ms. Checking for new messages to process.", pollingFrequency);
                }

                // Paired with callingICSToConsumeDone below; if the GET throws,
                // handingCaughtException is reported instead.
                ConsumerStateManager.callingICSToConsume();
                if (!errorSecFlag) { // assuming successive errors are for the same reason, we latch on to the first one.
                    startTime = System.currentTimeMillis();
                }

                // Dequeue latency is measured here and passed to ProcessorTask for its stats log
                // line.
                long dequeueStartTime = System.nanoTime();

                // If transporter is null or not a CpiAgentAQTransporter this throws, and the
                // generic Exception handler sleeps 30 seconds before the next try.
                response = ((CpiAgentAQTransporter)transporter).getRestDequeueResource()
                        .request("*/*")
                        .accept("*/*")
                        .header("Agent-Token", AQConsumer.authStringEnc)
                        .header("queueName", this.requestQueue)
                        .header("waitInterval", pollingFrequency)
                        .header("namespace", CpiUtils.getNamespace())
                        .header("agentInstanceId", CpiUtils.getAgentInstanceId())
                        .get(Response.class);

                long dequeueTimeTaken = System.nanoTime() - dequeueStartTime;

                ConsumerStateManager.callingICSToConsumeDone();

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Poll cycle completed with HTTP status code: {0}", response.getStatus());
                }

                /**
                 * If the response from ICS is not ok, log the problem or
                 * the message.
                 */
                if (response.getStatus() != Status.OK.getStatusCode()) {

                    LOGGER.log(Level.SEVERE, "Poll cycle completed with HTTP status code: {0}", response.getStatus());
                    // notifyIcsDownStatus forwards only the first failure of an outage.
                    this.notifyIcsDownStatus(String.valueOf(response.getStatus()), response.toString(), null);
                    // On a decommission-type error, the window start is kept and CpiUtils decides
                    // from the elapsed milliseconds whether to terminate. Example: first 403 at
                    // startTime T and another at T+90000 passes 90000. No pause is taken on this
                    // path, so the next poll follows at once.
                    if(checkForDecommisionedException(response, terminateOnAllErrorsFlag)) {
                        errorSecFlag = true;
                        boolean terminateFlag = CpiUtils.canTerminateDecommissionedInstance(System.currentTimeMillis() - startTime, terminateOnAllErrorsFlag);
                        if (terminateFlag) {
                            LOGGER.log(Level.SEVERE, "Terminate flag activated. Signalling termination of agent poller thread.");
                            connectedFlag = false;
                        }
                    } else {
                        // Other non-OK statuses pause 5 seconds and reset the error window, so the
                        // next such error starts a new one.
                        sleepLocal(5000);
                        errorSecFlag = false;
                    }

                    // The finally block still runs on continue, so the response is closed.
                    continue; //No point in processing further. Lets quickly find a way out.
                }

                // A 200 ends any error window.
                errorSecFlag = false;

                // A null entity skips processing and leaves the poll interval unchanged.
                byte[] cpiMessage = response.readEntity(byte[].class);

                if (cpiMessage != null) {

                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.log(Level.FINER, "Request received. Starting conversion to CpiMessage...");
                    }

                    // load can return null; that case doubles the interval in the else branch.
                    CpiMessage reqCpiMsg = AbstractCpiMessage.load(cpiMessage);
                    // Sent whenever a payload arrived, even one that does not load into a message.
                    this.notifyIcsUpStatus();
                    if(reqCpiMsg != null) {
                        //Detected usable work, shorten polling frequency
                        long lastPollingFrequency = pollingFrequency;
                        // Example: 1000 becomes 500, then 250, then stays at 250 because of the
                        // floor. The value before halving goes to the task for its stats line.
                        pollingFrequency = Math.max(min_pollingFrequency, pollingFrequency / 2);

                        String requestMessageId = (String)reqCpiMsg.getHeaders().get("MessageId");

                        LOGGER.log(Level.INFO, "Message received with Id: {0}",requestMessageId);

                        //Defaulting it to 120 seconds
                        int timeout = 120;

                        // adjust timeout value to make provision for processing of the command to return itself. If the values are less than a threshold of 15 seconds, we simply let it go, and we never adjust below it.
                        if(reqCpiMsg.getHeaders() != null && reqCpiMsg.getHeaders().get("Expiration") != null) {
                            // The Expiration header must hold an Integer, or the cast throws into
                            // the catch below. Examples: 60 gives 40, 30 gives max(10, 15) = 15,
                            // and 10 stays 10 because the adjustment is skipped.
                            timeout = (Integer)reqCpiMsg.getHeaders().get("Expiration");
                            if (timeout > 15 )
                                timeout = Math.max(timeout - 20, 15); // compensating for poll intervals etc...
                        }

                        LOGGER.log(Level.INFO, "Invoking adapter with a timeout of {0} seconds",timeout);
                        // submit returns at once, so the poller keeps dequeuing while earlier
                        // messages are still being processed in parallel.
                        processorExecutorService.submit(new ProcessorTask(reqCpiMsg, timeout, lastPollingFrequency, dequeueTimeTaken));
                    } else {
                        // Example: 1000 becomes 2000, then 4000, then stays at 4000 because of the
                        // cap.
                        pollingFrequency = Math.min(max_pollingFrequency, pollingFrequency * 2);
                    }
                }

            } catch(Exception exp) {
                // The poll interval and error window are left as they were; only the 30-second
                // sleep separates this failure from the next poll.
                ConsumerStateManager.handingCaughtException();
                LOGGER.log(Level.SEVERE, "Error occurred while polling new messages. Sleeping for 30 seconds", exp);
                // Only an exception whose direct cause is a ConnectException raises a down
                // notification; listener failures here are logged at FINER and ignored.
                if(exp.getCause() instanceof ConnectException) {
                    try {
                        this.notifyIcsDownStatus(null,null,exp);
                    } catch (Exception rexp) {
                        if (LOGGER.isLoggable(Level.FINER)) {
                            LOGGER.log(Level.FINER, "Caught exception in notifyIcsDownStatus. Ignoring.", rexp.getMessage());
                        }
                    }
                }
                sleepLocal(30000);
            } catch (Throwable exp) {
                // we need to catch everything that is thrown so that the poller is not aborted
                ConsumerStateManager.throwableEncountered();
                // Errors other than OutOfMemoryError are logged and the loop polls again
                // immediately, without sleeping.
                if (exp instanceof OutOfMemoryError) {
                    LOGGER.log(Level.SEVERE, "Out of Memory error encountered. As a result the poller would die impacting message processing. Agent would require a restart to resume normal functionality.", exp);
                    connectedFlag = false;
                } else {
                    LOGGER.log(Level.SEVERE, "Throwable encountered in the agent message poller.", exp);
                }

            } finally {
                // response is still null when the GET itself threw.
                if (response != null) {
                    response.close();
                }
            }

        }
        // Reached only after connectedFlag turns false.
        ConsumerStateManager.deleteStatusEntry();
        // Tasks still running after the first 5-second wait are interrupted through shutdownNow.
        safeCloseExecutorService(processorExecutorService);
    }

    /**
     * Calls shutdown, waits 5 seconds, then calls shutdownNow and waits 5 more. If the caller is
     * interrupted while waiting, it forces shutdown and restores the interrupt status.
     */
    private void safeCloseExecutorService(ExecutorService executorService) {
        LOGGER.log(Level.INFO, "Shutting down executor service...");
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS))
                     LOGGER.log(Level.INFO, "Worker pool did not terminate");

            }
        } catch (InterruptedException ie) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sets icsStateChanged before calling the listener, so a second failure during the outage is
     * suppressed.
     */
    private void notifyIcsDownStatus(String responseCode, String responseString, Exception exp) {
        if (this.icsStateChangeListener != null && !this.icsStateChanged) {
            this.icsStateChanged = true;
            this.icsStateChangeListener.notifyIcsDownStatus(responseCode,responseString,exp);
        }
    }

    /**
     * Fires only when a down notification was sent earlier, then clears the flag so the next
     * outage can notify again.
     */
    private void notifyIcsUpStatus() {
        if (this.icsStateChanged  && icsStateChangeListener != null) {
            this.icsStateChanged = false;
            this.icsStateChangeListener.notifyIcsUpStatus();
        }
    }

    /**
     * Example: a 500 with allErrorFlag false returns false, sending run down the 5-second pause
     * path; with the flag true it returns true.
     */
    private boolean checkForDecommisionedException(Response response, boolean allErrorFlag) {
        boolean flag = false;
        if (allErrorFlag) {
            if (response.getStatus() != Status.OK.getStatusCode()) {
                flag = true;
            }
        } else {
            if (response.getStatus()  == Status.NOT_FOUND.getStatusCode() ||
                    response.getStatus() == Status.FORBIDDEN.getStatusCode() ||
                    response.getStatus() == Status.UNAUTHORIZED.getStatusCode()) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * An interrupt ends the sleep early and is otherwise ignored.
     */
    private void sleepLocal(long time) {
        try{
            Thread.sleep(time);
        }catch(InterruptedException e){}
    }

    /**
     * Adapter Command Task
     */


    private class AdapterCommandTask implements Callable<CpiMessage> {

        CpiMessage job = null;

        /**
         * Wraps one message; call returns this same instance.
         */
        public AdapterCommandTask(CpiMessage reqCpiMsg) {
            job = reqCpiMsg;
        }

        /**
         * Builds a fresh DistributedCpiCommandExecutorOmcs for each call, registers the command
         * bus and feeds it the job. Any exception marks the message as ERROR, stores the exception
         * under the ERROR header and still returns the message, so the reply is sent either way.
         */
        @Override
        public CpiMessage call() throws Exception {

            try {

                DistributedCpiCommandExecutorOmcs listener = new DistributedCpiCommandExecutorOmcs(transporter);
                listener.addListener(cpiCommandBus);
                listener.received(job, transporter);

            } catch (Exception e) {

                job.setMessageType(CpiMessageType.ERROR);
                job.getHeaders().put("ERROR",e);
                job.setHeaders(job.getHeaders());
                LOGGER.log(Level.SEVERE,"CpiTransporterListener receive failed - "+e.getMessage(), e);
            }

            return job;

        }
    }


    /**
     * Handles one message on a pool thread: it runs the adapter under the timeout, adds reply
     * headers, sends the reply and logs timing stats.
     */
    private class ProcessorTask implements Runnable {
        private CpiMessage job;
        int timeout;
        long dequeueTimeTaken;
        long lastPollingFrequency;

        public ProcessorTask(CpiMessage job, int timeout, long lastPollingFrequency, long dequeueTimeTaken) {
            this.job = job;
            this.timeout = timeout;
            this.dequeueTimeTaken = dequeueTimeTaken;
            this.lastPollingFrequency = lastPollingFrequency;
        }

        @Override
        public void run() {
            ConsumerStateManager.invokingAdapterToProcess();
            LOGGER.log(Level.INFO, "Starting new processor thread " + Thread.currentThread().getName());

            // A separate single-thread executor lets Future.get bound the wait and lets cancel
            // interrupt an adapter that overruns.
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            Callable<CpiMessage> task = new AdapterCommandTask(this.job);
            // Read before the call, because job is reassigned from the future's result.
            String requestMessageId = (String)this.job.getHeaders().get("MessageId");

            long epStartTime = System.nanoTime();
            Future<CpiMessage> cpiMessageFuture = executorService.submit(task);

            try {
                // On success job becomes the returned message, which AdapterCommandTask returns as
                // the same object it was given.
                this.job = cpiMessageFuture.get(timeout, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                this.job.setMessageType(CpiMessageType.ERROR);
                this.job.getHeaders().put("ERROR",e);
                this.job.setHeaders(this.job.getHeaders());
                LOGGER.log(Level.SEVERE, "Receive failed with InterruptedException "+e.getMessage(), e);
            } catch (ExecutionException e) {
                this.job.setMessageType(CpiMessageType.ERROR);
                this.job.getHeaders().put("ERROR",e);
                this.job.setHeaders(this.job.getHeaders());
                LOGGER.log(Level.SEVERE, "CRITICAL: Receive failed with a Throwable exception. Please correct before trying again. Throwable : " + e.getMessage(), e);
            } catch (TimeoutException e) {
                LOGGER.log(Level.SEVERE, "Timeout of {0} seconds occurred while waiting for the adapter to respond corresponding to the message Id {1}",new Object[]{timeout,requestMessageId});
                cpiMessageFuture.cancel(true);
                this.job.setMessageType(CpiMessageType.ERROR);
                this.job.getHeaders().put("ERROR",
                        new Exception("Adapter invocation failed to generate a response within the timeout window. "
                                + "It may be running slow or failing to execute altogether. "
                                + "Additional information for this command execution will be captured in the Connectivity Agent logs. Please review, correct the failing condition and resubmit."
                                , e));
                this.job.setHeaders(this.job.getHeaders());
            }
            long epTimeTaken = System.nanoTime() - epStartTime;

            ConsumerStateManager.invokingAdapterToProcessDone();

            // Routes the reply to the response queue and correlates it through CorrMsgId, which
            // holds the request's MessageId.
            this.job.getHeaders().put("queueName",responseQueue);
            this.job.getHeaders().put("CorrMsgId", requestMessageId);
            this.job.getHeaders().put("namespace",CpiUtils.getNamespace());
            LOGGER.log(Level.INFO, "Sending response for message Id: {0}",requestMessageId);
            long resStartTime = System.nanoTime();
            ((CpiAgentAQTransporter)transporter).sendOneWayPacket(job,true);
            long resTimeTaken = System.nanoTime() - resStartTime;
            // All times are in milliseconds: pf is the poll interval before halving, dt the
            // dequeue, it the adapter call and rt the reply send.
            LOGGER.log(Level.INFO, "Capturing current request stats [pf={0},dt={1},it={2},rt={3}]...",new Object[] {lastPollingFrequency,TimeUnit.NANOSECONDS.toMillis(dequeueTimeTaken),TimeUnit.NANOSECONDS.toMillis(epTimeTaken),TimeUnit.NANOSECONDS.toMillis(resTimeTaken)});

            LOGGER.log(Level.INFO, "Done running processor thread " + Thread.currentThread().getName());
            ConsumerStateManager.deleteStatusEntry();
            // The task's own executor is closed with the same two-step wait used by the poller.
            safeCloseExecutorService(executorService);
        }

        private void safeCloseExecutorService(ExecutorService executorService) {
            LOGGER.log(Level.INFO, "Shutting down executor service...");
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                    if (!executorService.awaitTermination(5, TimeUnit.SECONDS))
                        LOGGER.log(Level.INFO, "Worker pool did not terminate");

                }
            } catch (InterruptedException ie) {
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

	/**
	 * Must be called before run starts.
	 */
	public void setTransporter(CpiTransporter transporter) {
        this.transporter = transporter;
    }

	public boolean isConnectedFlag() {
		return connectedFlag;
	}

	/**
	 * Setting false ends the loop after the cycle in progress, since the flag is checked once per
	 * iteration.
	 */
	public void setConnectedFlag(boolean connectedFlag) {
		this.connectedFlag = connectedFlag;
	}
}
