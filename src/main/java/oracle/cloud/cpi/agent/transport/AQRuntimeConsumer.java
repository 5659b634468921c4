/*
 * Pulls request messages from a remote queue in a loop through a blocking REST dequeue call, hands
 * each one to a processor pool, and sends the adapter's result back as a correlated response. A
 * consumer marked as parent renames its thread and reports its dequeue calls through
 * ConsumerStateManager. Whenever a message arrives, the parent also asks the shared
 * AQRuntimeConsumerManager for spare capacity and starts extra worker consumers. Workers stop on
 * their own after a run of empty or failing polls. Each message runs in a ProcessorTask, which
 * bounds the adapter call with a timeout taken from the message's Expiration header and turns
 * failures and timeouts into ERROR responses. setTransporter and setAqRuntimeConsumerManager must
 * be called before run, because the loop casts the transporter and reads the manager's processor
 * executor straight away.
 */
package oracle.cloud.cpi.agent.transport;

import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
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

import oracle.cloud.cpi.agent.AbstractCpiCommand;
import oracle.cloud.cpi.agent.alert.AlertLevel;
import oracle.cloud.cpi.agent.alert.AlertRecord;
import oracle.cloud.cpi.agent.alert.AlertType;
import oracle.cloud.cpi.agent.alert.Alerter;
import oracle.cloud.cpi.agent.alert.JDKLoggerAlerter;
import oracle.cloud.cpi.agent.framework.CpiCommandBus;
import oracle.cloud.cpi.agent.framework.CpiTransporter;
import oracle.cloud.cpi.agent.framework.CpiTransporterListener;
import oracle.cloud.cpi.agent.framework.RemoteCpiCommand;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.CpiMessageType;
import oracle.cloud.cpi.common.core.JcaCpiMessage;

/**
 * Meant to run on its own thread. The loop continues while connectedFlag is true;
 * setConnectedFlag, an out-of-memory error or a terminating decommission check can clear it.
 */
public class AQRuntimeConsumer implements Runnable {
	
    private static final Logger LOGGER = Logger.getLogger(AQRuntimeConsumer.class.getName());
    private static final Alerter ALERTER = JDKLoggerAlerter.getInstance();
    private CpiTransporterListener listener;
    /**
     * Must be a CpiAgentAQTransporter: run casts it to reach the dequeue resource, and
     * ProcessorTask casts it to send responses.
     */
    CpiTransporter transporter;
    
    private final String aqResourceURI;
    
    /**
     * Static, so every new consumer, including each worker built by startMoreThreads, recomputes
     * this shared credential in init.
     */
    private static String authString = null;
    private static String authStringEnc = null;
    
    private CpiCommandBus cpiCommandBus;
    private String workerThreadID;
    
    private AQRuntimeConsumerManager aqRuntimeConsumerManager = null;
    
    private boolean parentThread = false;
    
    /**
     * Suffix for the IDs of workers this consumer starts. It begins at 1 and only grows, so one
     * parent's workers get distinct IDs such as parentId_1 and parentId_2.
     */
    private int threadIdCounter = 1;
    
    /**
     * Volatile so that a false written by another thread through setConnectedFlag is seen by the
     * polling loop at its next check.
     */
    private volatile boolean connectedFlag = true;

    public AQRuntimeConsumer(final CpiCommandBus cpiCommandBus) {
        aqResourceURI = CpiUtils.getSaasAgentAQUri() + "/dequeue";
        this.cpiCommandBus = cpiCommandBus;
        init();
    }
    
    /**
     * Builds the Agent-Token header value as Base64 of username:password from the agent
     * credentials. Any failure is logged and not rethrown, so construction still succeeds.
     */
    private void init() {
        try {
            authString = CpiUtils.getAgentAppIdCredentials().get("username")+":"+CpiUtils.getAgentAppIdCredentials().get("password");
            authStringEnc = Base64.getEncoder().encodeToString(authString.getBytes());
                
        } catch (Exception e){
            LOGGER.log(Level.SEVERE,e.getMessage());
        }
    }
    
    public void setAqRuntimeConsumerManager(final AQRuntimeConsumerManager aqRuntimeConsumerManager) {
        this.aqRuntimeConsumerManager = aqRuntimeConsumerManager;
    }
    
    /**
     * Must be set before run. run reads it once for the thread name and on every cycle for state
     * reporting and the worker exit checks.
     */
    public void setParentThread(final boolean parentThread) {
        this.parentThread = parentThread;
    }
    
    public void setConnectedFlag(final boolean connectedFlag) {
        this.connectedFlag = connectedFlag;
    }
	
    @Override
    public void run() {

        // Set thread name.
        if (parentThread) {
            final String threadName = Thread.currentThread().getName();
            Thread.currentThread().setName(threadName + "-CAgent-RuntimePoller-Parent");
        }

        // Counts polls that returned no message or a non-200 status. It is reset only when a
        // message loads, and the worker exit checks below depend on it.
        int freePollCycle = 0;
        long pollingFrequency = CpiUtils.getPollInterval();
        long min_pollingFrequency = 15000;
        long max_pollingFrequency = 15000;
        long startTime = -1;
        boolean errorSecFlag = false;
        final boolean terminateOnAllErrorsFlag = CpiUtils.isAgentTerminationOnAllErrorCodes();
        // Read once before the loop, so the manager's processor executor must already be set when
        // this consumer starts running.
        final ExecutorService processorExecutorService = aqRuntimeConsumerManager.getProcessorExecutorService();
        // Starts true, so the first failure after start or after a completed cycle logs the full
        // stack trace; later failures in a row log only the message.
        boolean logFullExceptionFlag = true;
        final int receiveWaitInterval = CpiUtils.getPollReceiveTimeout();
        while (connectedFlag) {
        	LOGGER.log(Level.INFO, "runtime poller thread - " + Thread.currentThread().getName());

            Response response = null;

            try {

                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.log(Level.FINER, "Starting new poll cycle with interval {0} ms. Checking for new messages to process.",
                            new Object[] { pollingFrequency });
                }

                // Only the parent brackets its dequeue with ConsumerStateManager calls. If the
                // request throws, the done call is skipped and the catch reports
                // handingCaughtException instead.
                if (parentThread) {
                    ConsumerStateManager.callingICSToConsume();
                }
                // startTime is refreshed only outside an error streak. During consecutive
                // decommission-style replies it keeps the time of the streak's first poll, so the
                // elapsed time given to canTerminateDecommissionedInstance keeps growing.
                if (!errorSecFlag) {
                	startTime = System.currentTimeMillis();
                }
                // Nano time measures the dequeue duration and wall-clock time gives the timestamp;
                // both are passed to ProcessorTask for its stats line.
                final long dequeueStartTime = System.nanoTime();
                // Blocking GET on the transporter's dequeue resource. Its headers carry the
                // encoded credential, the fixed request queue name, the poll wait interval, the
                // namespace and the receive wait interval.
                response = ((CpiAgentAQTransporter)transporter).getRestDequeueResource().request("*/*").accept("*/*")
                						 .header("Agent-Token", authStringEnc).
                						 header("queueName", "CPIC2G_RQ").header("waitInterval", pollingFrequency)
                						 .header("namespace", CpiUtils.getNamespace()).header("receiveWaitInterval", receiveWaitInterval)
                           .get(Response.class);
                final String dequeuedTimeStamp = Instant.ofEpochMilli(System.currentTimeMillis()).toString();
                final long dequeueEndTime = System.nanoTime();
                final long dequeueTimeTaken = dequeueEndTime - dequeueStartTime;

                if (parentThread) {
                    ConsumerStateManager.callingICSToConsumeDone();
                }

                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Poll cycle completed with HTTP status code: {0}", response.getStatus());
                }

                // Any non-200 status ends the cycle here. The finally block still closes the
                // response when continue runs.
                if ((response.getStatus() != Response.Status.OK.getStatusCode())) {

                	LOGGER.log(Level.SEVERE, "Poll cycle completed with HTTP status code: {0}", response.getStatus());
                	
                    // Decommission-style statuses start or extend an error streak and are retried
                    // without a pause; they may stop the loop once
                    // canTerminateDecommissionedInstance allows it. Any other error status sleeps
                    // 5 seconds and ends the streak.
                    if (checkForDecommisionedException(response, terminateOnAllErrorsFlag)) {
                    	errorSecFlag = true;
                        final boolean terminateFlag = CpiUtils.canTerminateDecommissionedInstance(System.currentTimeMillis() - startTime,
                                terminateOnAllErrorsFlag);
                        if (terminateFlag) {
                            LOGGER.log(Level.SEVERE, "Terminate flag activated. Signalling termination of agent runtime poller thread with Id {0}.",
                                    new Object[] { workerThreadID });
                            connectedFlag = false;
                        }
                    } else {
                        sleepLocal(5 * 1000);
                        errorSecFlag = false;
                    }

                    // Post-increment compared with equality. A worker starting from 0 that gets
                    // eleven non-200 replies in a row breaks on the eleventh, when the value read
                    // is 10. The parent never leaves here.
                    if ((freePollCycle++ == 10) && !parentThread) {
                        break;
                    }

                    continue;
                }

                // A 200 reply ends any error streak, so the next cycle takes a fresh startTime.
                errorSecFlag = false;

                // A null body is treated as neither an empty poll nor an error: freePollCycle does
                // not advance.
                final byte[] cpiMessage = response.readEntity(byte[].class);
                if (cpiMessage == null) {
                    logFullExceptionFlag = true;
                    continue;
                }

                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.log(Level.FINER, "Request received. Starting conversion to CpiMessage...");
                }

                // A null result from load counts as an empty poll in the else branch below.
                final CpiMessage reqCpiMsg = AbstractCpiMessage.load(cpiMessage);
               
                if (reqCpiMsg != null) { 
                    // Snapshot of the interval in force for this dequeue, passed to the task for
                    // its stats log line.
                    final long lastPollingFrequency = pollingFrequency;
                    freePollCycle = 0;

                    // Start more threads if needed.
                    if (parentThread) {
                        // Check the number of threads that can by started.
                        final int threadsToStart = aqRuntimeConsumerManager.getNumberOfWorkerThreadsThatCanBeStarted();
                        // The manager has already added the granted count to its running total, so
                        // every granted thread is started here.
                        if (threadsToStart > 0) {
                            // Create as many threads as accepted by the pool manager.
                            startMoreThreads(threadsToStart);
                        }
                    }

                    // Print the received message ID.
                    final String requestMessageId = (String) reqCpiMsg.getHeaders().get("MessageId");
                    LOGGER.log(Level.INFO, "Message received with Id: {0}", requestMessageId);
                    //Have some deltas so that the timeout in processor is lesser than the message expiration.
                    int timeout = 240;
                    // Expiration is read as an Integer and 20 is subtracted, so 300 gives a
                    // 280-second adapter timeout; without the header the default of 240 applies. A
                    // value of another type throws ClassCastException, which the Exception handler
                    // below catches.
                    if (reqCpiMsg.getHeaders() != null && reqCpiMsg.getHeaders().get("Expiration") != null) {
                    	timeout = (Integer)reqCpiMsg.getHeaders().get("Expiration");
                        timeout = timeout - 20;
                    }
                    // submit returns at once, so this poller goes back to dequeuing while the
                    // message is processed on the processor pool.
                    processorExecutorService.submit(new ProcessorTask(reqCpiMsg, timeout, lastPollingFrequency, dequeueTimeTaken, dequeuedTimeStamp));
                } else {
                    // A worker exits on its fifth empty poll counted from 0. Because the test is
                    // equality, a counter already pushed above 4 by error replies does not trigger
                    // this exit.
                    if ((freePollCycle++ == 4) && !parentThread) {
                        break;
                    }
                }

                // A completed cycle re-enables full stack-trace logging for the next failure.
                logFullExceptionFlag = true;
            } catch (final Exception exp) {
                // Any exception, including a failed dequeue request, is reported to
                // ConsumerStateManager and followed by a 30-second wait before the next poll.
                ConsumerStateManager.handingCaughtException();
                if (logFullExceptionFlag) {
                	LOGGER.log(Level.INFO, "Error occurred while polling new messages. Sleeping for 30 seconds", exp);
                	LOGGER.log(Level.SEVERE, "Error occurred while polling new messages. Sleeping for 30 seconds", exp.getMessage());
                } else {
                	LOGGER.log(Level.SEVERE, "Error occurred while polling new messages. Sleeping for 30 seconds", exp.getMessage());
                }
                logFullExceptionFlag = false;
                sleepLocal(30 * 1000);
            } catch (final Throwable exp) {
                ConsumerStateManager.throwableEncountered();
                if (exp instanceof OutOfMemoryError) {
                	LOGGER.log(Level.SEVERE, "Out of Memory error encountered. " + "As a result the poller would die impacting message processing. "
                                    + "Agent would require a restart to resume normal functionality.",
                            exp);
                    final AlertRecord record = AlertRecord.toAlertRecord("Out Of Memory Error.", AlertType.OOM, AlertLevel.HIGH,
                            "Agent requires a restart", Collections.singletonMap("Error", exp.getMessage()));
                    record.setSourceId(Optional.of(CpiUtils.concatAgentGroupInstanceId()));
                    ALERTER.alert(record);
                    connectedFlag = false;
                } else {
                	LOGGER.log(Level.SEVERE, "Throwable encountered in the agent runtime message poller.", exp);
                }
            } finally {
                // Runs on every path, including continue and break, so each response is closed.
                if (response != null) {
                    response.close();
                }
            }
        }

        // Notify the manager that this thread is stopping.
        aqRuntimeConsumerManager.threadStopNotification();

        ConsumerStateManager.deleteStatusEntry();

        LOGGER.log(Level.INFO, "Agent runtime poller with Id {0} stopped.", workerThreadID);
        LOGGER.log(Level.INFO, "Stopping runtime poller thread - " + Thread.currentThread().getName() + " - " + parentThread);
    }
    
    /**
     * Two-phase shutdown: wait up to 5 seconds for a graceful stop, then call shutdownNow and wait
     * up to 5 more. An interrupt during the wait forces the shutdown and restores the interrupt
     * flag for the caller.
     */
    private void safeCloseExecutorService(final ExecutorService executorService) {
        LOGGER.log(Level.INFO, "Shutting down executor service...");
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    LOGGER.log(Level.INFO, "Worker pool did not terminate");
                }
            }
        } catch (final InterruptedException ie) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * With allErrorFlag, every non-200 status counts; otherwise only 404, 401 and 403 do. For
     * example, a 503 with the flag off returns false, so run sleeps 5 seconds and ends the error
     * streak.
     */
    private boolean checkForDecommisionedException(final Response response, final boolean allErrorFlag) {
        boolean flag = false;
        if (allErrorFlag) {
            if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                flag = true;
            }
        } else {
            if ((response.getStatus() == Response.Status.NOT_FOUND.getStatusCode())
                    || ((response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()))
                    || ((response.getStatus() == Response.Status.FORBIDDEN.getStatusCode()))) {
                flag = true;
            }
        }
        return flag;
    }

    private void sleepLocal(final long time) {
        try {
            Thread.sleep(time);
        } catch (final InterruptedException e) {
        }
    }

	public void setTransporter(CpiTransporter transporter) {
		this.transporter = transporter;
	}
	
   public String getWorkerThreadID() {
        return workerThreadID;
    }

    public void setWorkerThreadID(final String workerThreadID) {
        this.workerThreadID = workerThreadID;
    }
	
    /**
     * Starts the given number of child pollers on the manager's poller executor. Each gets this
     * consumer's transporter, manager and command bus, and stays a worker because parentThread
     * defaults to false. Its ID is this consumer's ID plus "_" and the next counter value.
     */
    private final void startMoreThreads(final int numberOfThreadsThatWillBeStarted) {
        if (numberOfThreadsThatWillBeStarted == 0) {
            return;
        }

        final ExecutorService executorService = aqRuntimeConsumerManager.getAQRuntimeExecutorService();
        for (int i = 0; i < numberOfThreadsThatWillBeStarted; ++i) {
            final AQRuntimeConsumer aqRuntimeConsumer = new AQRuntimeConsumer(cpiCommandBus);
            aqRuntimeConsumer.setTransporter(transporter);
            aqRuntimeConsumer.setAqRuntimeConsumerManager(aqRuntimeConsumerManager);
            aqRuntimeConsumer.setWorkerThreadID(this.getWorkerThreadID() + "_" + (threadIdCounter ++));
            executorService.submit(aqRuntimeConsumer);
        }
        
        LOGGER.log(Level.INFO, "Started {0} more agent runtime pollers.", numberOfThreadsThatWillBeStarted);
    }
		
	/**
	 * Delivers one message to the command executor and returns the same message object. On failure
	 * that object is marked ERROR, with the exception stored under the "ERROR" header.
	 */
	private class AdapterRuntimeTask implements Callable {
		CpiMessage job = null;
		public AdapterRuntimeTask(CpiMessage reqCpiMsg) {
			job = reqCpiMsg;
		}
		
		@Override
		public CpiMessage call() throws Exception {
			try {
				// A new DistributedCpiCommandExecutorOmcs is built for each message, wired to this
				// consumer's transporter and command bus; received carries the message into
				// command handling.
				DistributedCpiCommandExecutorOmcs listener = new DistributedCpiCommandExecutorOmcs(transporter);
				listener.addListener(cpiCommandBus);
				listener.received(job, transporter);
			} catch (Exception e) {
				job.setMessageType(CpiMessageType.ERROR);
				job.getHeaders().put("ERROR", e);
				job.setHeaders(job.getHeaders());
				LOGGER.log(Level.SEVERE, "Unable to hand-off message to agent command executor. Sending Error response instead. - " + e.getMessage() , e);
			}
			return job;
		}  
	}
	
  /**
   * Runs one message end to end on the processor pool: the adapter call under a timeout, error
   * marking, the response send and a stats log line.
   */
  private class ProcessorTask implements Runnable {
    private CpiMessage job;
    /**
     * In seconds, as used by the Future wait below.
     */
    int timeout;
    long dequeueTimeTaken;
    long lastPollingFrequency;
    String dequeuedTimestamp;
    
    public ProcessorTask(final CpiMessage job, final int timeout, final long lastPollingFrequency, final long dequeueTimeTaken, final String dequeuedTimestamp) {
      this.job = job;
      this.timeout = timeout;
      this.dequeueTimeTaken = dequeueTimeTaken;
	  this.lastPollingFrequency = lastPollingFrequency;
	  this.dequeuedTimestamp = dequeuedTimestamp; 
    }

    @Override
    public void run() {

      ConsumerStateManager.invokingAdapterToProcess();
        
      LOGGER.log(Level.INFO, "Starting new processor thread "  + Thread.currentThread().getName());

      // A single-use, one-thread executor lets a slow adapter call be abandoned on timeout while
      // this thread goes on to send the response. It is shut down at the end of run.
      final ExecutorService executorService = Executors.newFixedThreadPool(1);

        // Pass control to the adapter layer.
      final AdapterRuntimeTask task = new AdapterRuntimeTask(job);
      final long epStartTime = System.nanoTime();
      // Read before the call because job may be reassigned to the returned message; this ID later
      // becomes the response's CorrMsgId.
      final String requestMessageId = (String) job.getHeaders().get("MessageId");     
      final Future<CpiMessage> cpiMessageFuture = executorService.submit(task);

      try {
        // On success, job is replaced by the returned message, which AdapterRuntimeTask returns as
        // the same object it was given.
        job = cpiMessageFuture.get(timeout, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        job.setMessageType(CpiMessageType.ERROR);
        job.getHeaders().put("ERROR", e);
        job.setHeaders(job.getHeaders());
        LOGGER.log(Level.SEVERE, "Receive failed with InterruptedException "  +  e.getMessage(), e);
      } catch (ExecutionException e) {
        job.setMessageType(CpiMessageType.ERROR);
        job.getHeaders().put("ERROR", e);
        job.setHeaders(job.getHeaders());
        LOGGER.log(Level.SEVERE, "CRITICAL: Receive failed with a Throwable exception. Please correct before trying again. Throwable : " + e.getMessage(), e);
      } catch (TimeoutException e) {
        LOGGER.log(Level.SEVERE, "Timeout of {0} seconds occurred while waiting for the adapter to respond corresponding to the message Id {1}",  new Object[] {timeout, requestMessageId});
        final Map alertMap = new HashMap();
        alertMap.put("MessageId", requestMessageId);
        alertMap.put("Endpoint Info", getEndpointInfo(job));
        alertMap.put("Error", e.getMessage());
        final AlertRecord record = AlertRecord.toAlertRecord("Timeout encountered for long running endpoint/adapter request.", 
                                                              AlertType.ADPTR_TO, AlertLevel.HIGH,
                                                             "Check availability or health of the endpoint invoked.", 
                                                             alertMap);
        record.setSourceId(Optional.of(CpiUtils.concatAgentGroupInstanceId()));
          
        ALERTER.alert(record);
          
        cpiMessageFuture.cancel(true);
        job.setMessageType(CpiMessageType.ERROR);
        job.getHeaders().put("ERROR", new Exception("Invoke failed to generate a response within the timeout window. The endpoint invoked may be running slow or failing to execute altogether. Additional information for this endpoint execution will be captured in the Connectivity Agent logs. Please review, correct the failing condition and resubmit.", e));
        job.setHeaders(job.getHeaders());
      }

      // Covers the span from submit to the end of the wait, including a full timeout.
      final long epTimeTaken = System.nanoTime() - epStartTime;

      ConsumerStateManager.invokingAdapterToProcessDone();
      
      // Routes the reply to the fixed response queue name and ties it to the request through
      // CorrMsgId.
      job.getHeaders().put("queueName", "CPIC2GRRQ");
      job.getHeaders().put("CorrMsgId", requestMessageId);
      job.getHeaders().put("namespace", CpiUtils.getNamespace());
      LOGGER.log(Level.INFO, "Sending response for message Id: {0}", requestMessageId);
      final long resStartTime = System.nanoTime();
      ((CpiAgentAQTransporter)transporter).sendOneWayPacket(job, true);
      final String enqueuedTimestamp = Instant.ofEpochMilli(System.currentTimeMillis()).toString();
      final long resEndTime = System.nanoTime();
      final long resTimeTaken = resEndTime - resStartTime;
      // Defaults to 0 when the header is absent. The header is read as a Long, so a value of
      // another type throws ClassCastException out of run.
      long waitTime = 0;
      if (job.getHeaders().get("WaitTimeInQueue") != null) {
          waitTime = (Long)job.getHeaders().get("WaitTimeInQueue");
      }
      // Logs the poll interval; the dequeue, adapter and response durations in milliseconds; the
      // dequeue and enqueue timestamps; and the queue wait.
      LOGGER.log(Level.INFO, "Capturing current request stats [pf={0},dt={1},it={2},rt={3},rrts={4},rts={5},wt={6}]...", new Object[] {lastPollingFrequency, TimeUnit.NANOSECONDS.toMillis(dequeueTimeTaken), TimeUnit.NANOSECONDS.toMillis(epTimeTaken), TimeUnit.NANOSECONDS.toMillis(resTimeTaken), dequeuedTimestamp, enqueuedTimestamp, waitTime});

      // The threshold of 10000 matches the 10s named in the log text.
      if (waitTime > 10000) {
        LOGGER.log(Level.INFO, "Agent executions showing higher wait times of more than 10s... "
                          + "This should always auto-correct as agent auto-tunes for higher load. " +
                            job.getHeaders().get("WaitTimeInQueue"));
      }
      
      LOGGER.log(Level.INFO, "Done running processor thread "  + Thread.currentThread().getName());
      ConsumerStateManager.deleteStatusEntry();
      
      safeCloseExecutorService(executorService);
    }

  /**
   * Walks from the COMMAND header to the wrapped command's payload and joins its composite and
   * endpoint names. Any cast or null failure returns null.
   */
  private String getEndpointInfo(final Object data) {
    String endpointStr = null;
    try {
      final CpiMessage cMsg = (CpiMessage)data;
      final RemoteCpiCommand command = (RemoteCpiCommand)cMsg.getHeaders().get("COMMAND");
      final JcaCpiMessage message = (JcaCpiMessage)((AbstractCpiCommand)command.getWrappedCommand()).getPayload();
      final String compositeName = (String)message.getHeaders().get("COMPOSITE_NAME");
      final String endpointName = (String)message.getHeaders().get("ENDPOINT_NAME");
      // A missing header concatenates as the text "null", so "A" with no endpoint name gives "A
      // null".
      endpointStr = compositeName +  " " + endpointName ;
    } catch (Exception e) {
      //ignore
    }
    return endpointStr;
  }

  /**
   * Same two-phase shutdown as the outer method. ProcessorTask.run resolves to this copy for its
   * single-use executor.
   */
  private void safeCloseExecutorService(final ExecutorService executorService) {
    LOGGER.log(Level.INFO, "Shutting down executor service...");
    executorService.shutdown();
    try {
      if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
        executorService.shutdownNow();
        if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
          LOGGER.log(Level.INFO, "Worker pool did not terminate");
        }
      }
    } catch (final InterruptedException ie) {
      executorService.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }
	}
}
