/*
 * Carries agent messages between this agent and the cloud over HTTP endpoints built from one base
 * URI, and runs the pollers that pull work from queues. Synchronous requests go through send: it
 * serializes, compresses and posts a message, then hands the decoded reply, or the request marked
 * as an error, to a new listener wired to the command bus. One-way responses go through
 * sendOneWayPacket, which retries selected failures with exponential backoff and jitter and raises
 * an alert when it gives up. listen starts two queue consumer threads, a runtime worker pool and a
 * thread monitor; stop flags the consumers disconnected and then drains the executor pools that
 * listen created.
 */
package oracle.cloud.cpi.agent.transport;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import oracle.cloud.cpi.agent.alert.AlertLevel;
import oracle.cloud.cpi.agent.alert.AlertRecord;
import oracle.cloud.cpi.agent.alert.AlertType;
import oracle.cloud.cpi.agent.alert.Alerter;
import oracle.cloud.cpi.agent.alert.JDKLoggerAlerter;
import oracle.cloud.cpi.agent.framework.CpiCommandBus;
import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.agent.framework.CpiTransporter;
import oracle.cloud.cpi.agent.framework.CpiTransporterListener;
import oracle.cloud.cpi.agent.transport.util.AgentJerseyClientWrapper;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.CpiMessageType;

public class CpiAgentAQTransporter implements CpiTransporter {

	private static final Logger LOGGER = Logger.getLogger(CpiAgentAQTransporter.class.getName());
	private static final Alerter ALERTER = JDKLoggerAlerter.getInstance();
	private final String aqResourceURI;
	private final String aqReqResURI;
	private final String aqDequeueURI;
	private final String transporterId;
	private final String name;
	/**
	 * Static, so every instance shares one credential pair, and each init call overwrites it; the
	 * Base64 form of "username:password" is sent as the Agent-Token header on every post.
	 */
	private static String authString = null;
	private static String authStringEnc = null;

	private CpiCommandBus cpiCommandBus;

	/**
	 * Created in startRuntimeListenerThread, so these are null until listen has run; stop shuts
	 * each one down.
	 */
	protected ExecutorService executorService;
	protected ExecutorService adapterExecutorService;
	protected ExecutorService processorExecutorService;
	/**
	 * Number of runtime consumers submitted to executorService; it is set to 1 each time the
	 * runtime listener starts.
	 */
	protected int           numberOfWorkers;

	private Client restClientObj;
	private WebTarget aqReqResResource;
	private WebTarget aqOnewayResource;
	private WebTarget aqDequeueResource;
	private AQConsumer commandConsumer;
	private AQConsumer activationConsumer;
	private AQRuntimeConsumer aqRuntimeConsumer;
	private ConsumerThreadMonitorScheduler consumerThreadMonitorScheduler; 

	/**
	 * Derives the enqueue, requestResponse and dequeue endpoint URIs from the agent's base AQ URI,
	 * then builds the HTTP client, targets and auth token in init.
	 */
	public CpiAgentAQTransporter(final String id, final String name, final CpiCommandBus cpiCommandBus) {
		transporterId = id;
		this.name     = name;
		aqResourceURI = CpiUtils.getSaasAgentAQUri() + "/enqueue";
		aqReqResURI   = CpiUtils.getSaasAgentAQUri() + "/requestResponse";
		aqDequeueURI  = CpiUtils.getSaasAgentAQUri() + "/dequeue";
		this.cpiCommandBus = cpiCommandBus;
		init();
	}

	/**
	 * Builds the same endpoints from CpiUtils as the other constructor; the host, port, service,
	 * tenant and credential arguments are not read, and cpiCommandBus stays null until
	 * setCpiCommandBus is called.
	 */
	public CpiAgentAQTransporter(final String id,
						  final String name,
						  final String host,
						  final int port,
						  final String serviceId,
						  final String tenantId,
						  final String user,
						  final String pass
	) {
		transporterId = id;
		this.name     = name;
		aqResourceURI = CpiUtils.getSaasAgentAQUri() + "/enqueue";
		aqReqResURI   = CpiUtils.getSaasAgentAQUri() + "/requestResponse";
		aqDequeueURI  = CpiUtils.getSaasAgentAQUri() + "/dequeue";
		init();
	}

	@Override
	public String getId() {
		return transporterId;
	}

	@Override
	public void addReceiver(final CpiTransporterListener callback) {

	}

	@Override
	public void removeReceiver(final CpiTransporterListener callback) {

	}

	@Override
	public Object send(final Object data) {

		// The cast throws ClassCastException for anything but a CpiMessage; the result is a
		// CpiMessage, either the decoded reply or the request turned into an error message.
		final CpiMessage packet       = (CpiMessage) data;

		return sendPacket(packet);
	}

	/**
	 * Posts the compressed, serialized message to the requestResponse endpoint, naming the
	 * ground-to-cloud request and response queues in headers, and decodes the reply body into a
	 * CpiMessage.
	 */
	private CpiMessage sendPacket(final CpiMessage packet) {

		CpiMessage response = null;
		Response clientResponse = null;
		try {
			byte[] payload = AbstractCpiMessage.serialize(packet);
            byte[] compressedPayload = CpiUtils.compress(payload);
			if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Request payload size - {0}. Size after compression - {1}",
                        new Object[]{payload.length, compressedPayload.length});
            }
			clientResponse = aqReqResResource
					.request("*/*")
					.accept("*/*")
					.header("Agent-Token", authStringEnc)
					.header("GROUND_RUNTIME_REQ_Q", "CPIG2C_RQ")
					.header("GROUND_RUNTIME_RES_Q", "CPIG2CRRQ")
					.header("namespace", CpiUtils.getNamespace())
					.post(Entity.entity(compressedPayload, MediaType.APPLICATION_OCTET_STREAM) );

			// A status other than 200 is only logged; the body is still read and decoded, so a
			// body that is not a message ends in the catch below.
			if (clientResponse.getStatus() != 200) {
				LOGGER.log(Level.SEVERE,"Unable to send request message. HTTP response code: {0}", clientResponse.getStatus());
			}

			byte [] cpiMessage = clientResponse.readEntity(byte[].class);
            response = AbstractCpiMessage.load(cpiMessage); //deserialization 


		} catch (Exception e) {
			// unable to send packet, or unable to deserialize response back to cpi message
			response = packet;
			// The caller's packet object itself becomes the response: its type is set to ERROR and
			// the exception is stored under the "ERROR" header, so the caller's reference sees
			// these changes too.
			response.setMessageType(CpiMessageType.ERROR);
			response.getHeaders().put("ERROR", e);
			response.setHeaders(response.getHeaders());
		}
			LOGGER.log(Level.INFO, "Received response {0} for request message {1}. Sending to listener for response processing.", new Object[]{response, packet});
		// A new listener is built for every call and bound to the current command bus, so success
		// and error replies reach the bus by the same path.
		DistributedCpiCommandExecutorOmcs transporterListener = new DistributedCpiCommandExecutorOmcs(this);
		transporterListener.addListener(cpiCommandBus);
		transporterListener.received(response, this);
		return response;
	}

	private boolean isGroundOneWayMessage(final CpiMessage m) {
		if (null != m && null != m.getHeaders() && (CpiCommandType)m.getHeaders().get("COMMAND_TYPE") == CpiCommandType.GROUND_CLOUD_RUNTIME) {
			return true;
		}
		return false;
	}

	private boolean isGroundReqResMessage(final CpiMessage m) {
		if (null != m && null != m.getHeaders() && (CpiCommandType)m.getHeaders().get("COMMAND_TYPE") == CpiCommandType.GROUND_CLOUD_RUNTIME_SYNC) {
			return true;
		}
		return false;
	}

	/**
	 * Starts the command and activation pollers on their own threads, then the runtime consumer in
	 * a pool, then the monitor; a failure starting either poller thread is logged and the
	 * remaining steps still run.
	 */
	public void listen() {

		startCommandThread();
		startActivationThread();
		startRuntimeListenerThread();
		startConsumerThreadMonitorService();
	}

	/**
	 * Creates three pools that one manager shares: a fixed pool sized by getWorkersThreadCount for
	 * runtime consumers, and cached pools for adapter and processor work. With numberOfWorkers at
	 * 1, one consumer with ID "CPI_RUNTIME_REQ_RES_CHANNEL_worker_0" is submitted, and
	 * aqRuntimeConsumer keeps the last consumer created so that stop can flag it.
	 */
	private void startRuntimeListenerThread() {

		// Each listener will get its own shared worker pool instance
		AQRuntimeConsumerManager aqRuntimeConsumerManager = new AQRuntimeConsumerManager();
		numberOfWorkers         = 1;
		executorService         = Executors.newFixedThreadPool(CpiUtils.getWorkersThreadCount());
		aqRuntimeConsumerManager.setAQRuntimeExecutorService(executorService);
		adapterExecutorService   = Executors.newCachedThreadPool();
		aqRuntimeConsumerManager.setAdapterExecutorService(adapterExecutorService);
		processorExecutorService = Executors.newCachedThreadPool();
		aqRuntimeConsumerManager.setProcessorExecutorService(processorExecutorService);

		LOGGER.log(Level.INFO, "Initializing and configuring workers to the pool.");

		for(int i=0; i<numberOfWorkers; i++) {
			aqRuntimeConsumer = new AQRuntimeConsumer(cpiCommandBus);
			aqRuntimeConsumer.setTransporter(this);
			aqRuntimeConsumer.setAqRuntimeConsumerManager(aqRuntimeConsumerManager);
			aqRuntimeConsumer.setParentThread(true);
			aqRuntimeConsumer.setWorkerThreadID("CPI_RUNTIME_REQ_RES_CHANNEL_worker_" + i);

			LOGGER.log(Level.INFO, "Adding thread with ID {0} to the pool in CpiAgentAQTransporter.", aqRuntimeConsumer.getWorkerThreadID());
			executorService.submit(aqRuntimeConsumer);
		}

		LOGGER.log(Level.INFO, "Started {0} agent runtime pollers.", numberOfWorkers);
	}

	private void startCommandThread() {
		try {
			// Built with the CPI_S_Q and CPI_S_Q_R queue names and an ICS state-change listener;
			// the thread name identifies the poller in thread dumps.
			commandConsumer = new AQConsumer(cpiCommandBus, "CPI_S_Q", "CPI_S_Q_R");
			commandConsumer.setTransporter(this);
			commandConsumer.addIcsStateChangeListener(new ICSStateChangeListener());
			Thread consumer = new Thread(commandConsumer); 
			consumer.setName("CAgent-Command-Poller");
			consumer.start();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}
	}
	private void startActivationThread() {
		try {
			// Built with the CPI_AC_Q and CPI_AC_RQ queue names and, unlike the command consumer,
			// no state-change listener.
			activationConsumer = new AQConsumer(cpiCommandBus, "CPI_AC_Q", "CPI_AC_RQ");
			activationConsumer.setTransporter(this);
			Thread consumer = new Thread(activationConsumer); 
			consumer.setName("CAgent-Activation-Poller");
			consumer.start();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, null, ex);
		}
	}

	private void startConsumerThreadMonitorService() {
		consumerThreadMonitorScheduler = new ConsumerThreadMonitorScheduler();
		consumerThreadMonitorScheduler.start();
	}

	/**
	 * Consumers are flagged disconnected before anything is drained; then the monitor stops, and
	 * the adapter, processor and runtime pools are shut down in that order. Each pool may block
	 * for two waits, so stop can take up to about five minutes (60+60, 5+60 and 60+60 seconds).
	 */
	public void stop() {
		safeCloseAQActivationConsumer();
		safeCloseAQCommandConsumer();
		safeCloseAQRuntimeConsumer();
		safeCloseConsumerThreadMonitorService();
		safeCloseAQRuntimeAdapterExecutorService();
		safeCloseProcessorExecutorService();
		safeCloseAQRuntimeExecutorService();
	}

	private void safeCloseAQCommandConsumer() {
		if (null != commandConsumer) {
			commandConsumer.setConnectedFlag(false);
		}
	}

	private void safeCloseAQActivationConsumer() {
		if (null != activationConsumer) {
			activationConsumer.setConnectedFlag(false);
		}
	}

	private void safeCloseAQRuntimeConsumer() {
		if (null != aqRuntimeConsumer) {
			aqRuntimeConsumer.setConnectedFlag(false);
		}
	}

	private void safeCloseConsumerThreadMonitorService() {
		// safely destroy the consumer thread monitor as it is no longer used 
		if (null != consumerThreadMonitorScheduler) {
			consumerThreadMonitorScheduler.stop();
		}
	}

	/**
	 * Lets queued runtime tasks finish for up to 60 seconds, then interrupts them and waits
	 * another 60; an interrupt during either wait forces shutdownNow and restores the interrupt
	 * flag for the caller.
	 */
	private void safeCloseAQRuntimeExecutorService() {
		LOGGER.log(Level.INFO, "Closing {0} agent runtime pollers gracefully.", CpiUtils.getWorkersThreadCount());

		LOGGER.log(Level.INFO, "Shutting down executor service.");
		executorService.shutdown();
		try {
			if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
				executorService.shutdownNow();
				if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
					LOGGER.log(Level.INFO, "Worker pool did not terminate");
				}
			}
		} catch (InterruptedException ie) {
			executorService.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Same two-step shutdown as the runtime pool, but the first graceful wait is only 5 seconds
	 * before running processor tasks are interrupted.
	 */
	private void safeCloseProcessorExecutorService() {

		LOGGER.log(Level.INFO, "Shutting down agent-processor executor service.");

		processorExecutorService.shutdown();
		try {
			if (!processorExecutorService.awaitTermination(5, TimeUnit.SECONDS)) {
				processorExecutorService.shutdownNow();
				if (!processorExecutorService.awaitTermination(60, TimeUnit.SECONDS)) {
					LOGGER.log(Level.INFO, "agent-processortask worker pool did not terminate");
				}
			}
		} catch (InterruptedException ie) {
			processorExecutorService.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Two-step shutdown of the adapter pool: 60 seconds graceful, then another 60 after
	 * interrupting its tasks.
	 */
	private void safeCloseAQRuntimeAdapterExecutorService() {

		LOGGER.log(Level.INFO, "Shutting down agent-adapter executor service.");
		adapterExecutorService.shutdown();
		try {
			if (!adapterExecutorService.awaitTermination(60, TimeUnit.SECONDS)) {
				adapterExecutorService.shutdownNow();
				if (!adapterExecutorService.awaitTermination(60, TimeUnit.SECONDS)) {
					LOGGER.log(Level.INFO, "agent-runtimetask worker pool did not terminate");
				}
			}
		} catch (InterruptedException ie) {
			adapterExecutorService.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Fires the ICS sending and done events itself and passes false down so they are not fired
	 * twice. The retry count comes from CpiUtils.getNumResponseRetries, with a 1 second base
	 * delay, and retries happen only for connect, timeout, unknown-host or failed-response causes.
	 * The done event fires even when sending failed, because the inner method does not throw.
	 */
	protected void sendOneWayPacket(final CpiMessage packet,boolean sendMonitoringEvents) {
		if (sendMonitoringEvents) {
			ConsumerStateManager.sendingResponseToICS();
		}

		int numRetries = CpiUtils.getNumResponseRetries();
		sendOneWayPacket(packet, false, numRetries, 1, ConnectException.class,
				SocketTimeoutException.class,
				UnknownHostException.class,
				CpiFailedResponseException.class);
		if (sendMonitoringEvents) {
			ConsumerStateManager.sendingResponseToICSDone();
		}
	}

	/**
	 * Does not throw: every failure, including the last retry, is logged and turned into a HIGH
	 * alert carrying the correlation id, endpoint info, first error line and elapsed milliseconds.
	 */
	protected void sendOneWayPacket(final CpiMessage packet, boolean sendMonitoringEvents, int maxRetries, int initialDelay, Class<? extends Exception>... retryConditions) {
		byte[] payload;
		byte[] compressedPayload;
		long startTime = System.nanoTime();
		String requestMessageId = null;
		try {
			// Keeps the base delay at least 1, so getDelay always computes a jitter bound of at
			// least 1, which Random.nextInt requires.
			if (initialDelay <= 0) {
				initialDelay = 1;
			}
			payload = AbstractCpiMessage.serialize(packet);
			compressedPayload = CpiUtils.compress(payload);
			if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Response payload size - {0}. Size after compression - {1}",
                        new Object[]{payload.length, compressedPayload.length});
            }
            
			if (sendMonitoringEvents) {
				ConsumerStateManager.sendingResponseToICS();
			}
			// The target queue and namespace come from the packet's own headers, not from
			// CpiUtils.getNamespace as in sendPacket.
			requestMessageId = (String) packet.getHeaders().get("CorrMsgId");
			Object queueName = packet.getHeaders().get("queueName");
			Object namespace = packet.getHeaders().get("namespace");

			// maxRetries counts retries, so there are maxRetries + 1 attempts; with maxRetries
			// below 0 the loop is skipped and nothing is sent. Example with maxRetries 3 and base
			// delay 1: four attempts with sleeps of 1, 2 and 4 seconds between them (jitter is 0
			// at these sizes), then the fourth failure is rethrown.
			int numRetries = maxRetries + 1;
			int retryCount=0;
			while (numRetries > 0) {
				try {
					sendOneWayPacketToCloud(compressedPayload, queueName, namespace, requestMessageId);
					break;
				} catch (Exception e) {
					// Only the cause is checked, so an exception with no cause is never retried;
					// sendOneWayPacketToCloud wraps CpiFailedResponseException as a cause so that
					// this test matches it.
					if (Optional.ofNullable(e.getCause()).isPresent() &&
							Arrays.stream(retryConditions).anyMatch(v -> v.isAssignableFrom(e.getCause().getClass()))) {
						if (--numRetries == 0) {
							throw e;
						}
						try {
							int delay = getDelay(retryCount++, initialDelay);
							TimeUnit.SECONDS.sleep(delay);
						} catch (Exception sleepException) {
							continue;
						}
					} else throw e;
				}

			}
			// On failure this event is skipped, because the exception jumps to the catch below.
			if (sendMonitoringEvents) {
				ConsumerStateManager.sendingResponseToICSDone();
			}
		} catch (Exception e) {
			// TotalTime in the alert covers serialization, all attempts and the backoff sleeps.
			long endTime = System.nanoTime();
			LOGGER.log(Level.SEVERE, MessageFormat.format("Failed to send response back to Cloud Agent for request id {0} {1}", requestMessageId, e.getMessage()), e);
			Map<String, Object> alertMap = new HashMap<>();
			alertMap.put("MessageId", requestMessageId);
			alertMap.put("Endpoint Info", CpiUtils.getEndpointInfo(packet));
			alertMap.put("Error", formatMessageForAlertLogger(e.getMessage()));
			alertMap.put("TotalTime", TimeUnit.NANOSECONDS.toMillis(endTime - startTime));
			AlertRecord record = AlertRecord.toAlertRecord("OIC-CA-RSP001: Failure in response processing. It will cause agent request to fail.", AlertType.CUSTOM, AlertLevel.HIGH
					, "Ensure connectivity to OIC is not impacted. Resubmit request after connectivity is restored.", alertMap);
			record.setSourceId(Optional.of(CpiUtils.concatAgentGroupInstanceId()));

			ALERTER.alert(record);
		}
	}

	//Returns first line of the error msg.
	private String formatMessageForAlertLogger(String msg) {
		// Example: "timeout\nat ..." becomes "timeout"; null or empty input is returned unchanged.
		if (Optional.ofNullable(msg).isPresent() && !msg.isEmpty()) {
			return msg.split("\n")[0];
		} else {
			return msg;
		}
	}

	/**
	 * Treats 401, 404, 502, 503 and 504 as failures by throwing an Exception whose cause is a
	 * CpiFailedResponseException carrying "code-body", such as "503-Service Unavailable". Any
	 * other non-200 code is only logged, and the send counts as done.
	 */
	protected void sendOneWayPacketToCloud(byte[] compressedPayload, Object queueName, Object namespace, String requestId ) throws Exception {
		Response response = null;
		try {
			response = getResponse(compressedPayload, queueName, namespace);
			int responseCode = response.getStatus();
			String errorMsg = null;
			if (response.getStatus() != 200) {
				// The error body read here becomes the text of the failure message built below.
				errorMsg = response.readEntity(String.class);
				LOGGER.log(Level.SEVERE, "Unable to send response message for request id {0}. HTTP response code: {1}", new Object[]{requestId,responseCode});
			} else if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.log(Level.FINE, "Response successfully sent for request id {0}. HTTP Response Status: {1}", new Object[]{requestId,responseCode});
			}
			if (isErrorResponseCode(responseCode)) {
				throw new Exception(new CpiFailedResponseException(responseCode + "-" + errorMsg));
			}
		} finally {
			// Reading the body as bytes consumes it so the connection is released; if the error
			// body was already read above, this second read throws and the exception is ignored.
			try {
				if (response != null) {
					response.readEntity(byte[].class);   //closes channel
				}
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	/**
	 * Posts to the enqueue endpoint with the queue name and namespace headers exactly as passed
	 * in.
	 */
	private Response getResponse(byte[] compressedPayload, Object queueName, Object namespace) {
		return aqOnewayResource
				.request("*/*")
				.accept("*/*")
				.header("Agent-Token", authStringEnc)
				.header("queueName", queueName)
				.header("namespace", namespace)
				.post(Entity.entity(compressedPayload, MediaType.APPLICATION_OCTET_STREAM));
	}

	private boolean isErrorResponseCode(int responseCode) {
		int  responseCodes[] = new int[]{401, 404, 502, 503, 504};
		return Arrays.stream(responseCodes).anyMatch(v -> v == responseCode);
	}

	/**
	 * Returns initialDelay * 2^count seconds plus a random jitter in [0, ceil(0.2 * that) - 1].
	 * Example: count 3 with initialDelay 1 gives 8 with a bound of ceil(1.6) = 2, so 8 or 9. Count
	 * 0 gives exactly initialDelay when it is 5 or less.
	 */
	private int getDelay(int count, int initialDelay) {
		//delay = initialDelay * 2^count
		int delay = (int)(initialDelay * Math.pow(2, count++));
		//jitter = ceil(0.2 * delay)
		int maxJitter = (int)Math.ceil(delay *  0.2 );
		Random r = new Random();
		int random = r.nextInt(maxJitter);
		return delay + random;
	}

	/**
	 * Signals an HTTP error code from the enqueue endpoint; it is listed as a retry condition, so
	 * its presence as a cause is what makes those codes retryable.
	 */
	static class CpiFailedResponseException extends CpiException {
		public CpiFailedResponseException() {
			super();
		}

		public CpiFailedResponseException(String message) {
			super(message);
		}

		public CpiFailedResponseException(String message, Throwable cause) {
			super(message, cause);
		}

		public CpiFailedResponseException(Throwable cause) {
			super(cause);
		}

		public CpiFailedResponseException(String message,
				Throwable cause,
				boolean enableSuppression,
				boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}
	}

	/**
	 * Any failure here is only logged, which leaves the client, the targets or the token unset;
	 * the credentials map is fetched twice, once for the username and once for the password.
	 */
	private void init() {
		try {
			createRestClientObj();
			aqReqResResource = restClientObj.target(aqReqResURI);
			aqOnewayResource = restClientObj.target(aqResourceURI);
			aqDequeueResource = restClientObj.target(aqDequeueURI);
			authString = (String) CpiUtils.getAgentAppIdCredentials().get("username") + ":" + (String) CpiUtils.getAgentAppIdCredentials().get("password");
			authStringEnc = Base64.getEncoder().encodeToString(authString.getBytes());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
		}
	}

	private void createRestClientObj() {
		restClientObj = new AgentJerseyClientWrapper().getClient();
	}

	public Client getRestClientObj() {
		return restClientObj;
	}

	/**
	 * Returns the dequeue target built in init, or null if init failed before reaching it.
	 */
	public WebTarget getRestDequeueResource() {
		return aqDequeueResource;
	}

	/**
	 * @return the cpiCommandBus
	 */
	public CpiCommandBus getCpiCommandBus() {
		return cpiCommandBus;
	}

	/**
	 * @param cpiCommandBus the cpiCommandBus to set
	 */
	public void setCpiCommandBus(CpiCommandBus cpiCommandBus) {
		this.cpiCommandBus = cpiCommandBus;
	}
}
