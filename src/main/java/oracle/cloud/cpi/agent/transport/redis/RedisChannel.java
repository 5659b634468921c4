/*
 * Provides synchronous request–reply over Redis. syncSend serializes and compresses a request,
 * enqueues it through CpiUtils under a namespace and service instance, then blocks until a reply
 * arrives or the timeout passes. Replies come either from polling every 50 ms or, with per-replica
 * cache enabled, from a future that SyncResponseListener completes via SyncResponseManager. The
 * reply is uncompressed and loaded as a CpiMessage. The plain send and receive methods return
 * null.
 */
package oracle.cloud.cpi.agent.transport.redis;

import java.text.MessageFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.transport.AbstractSyncChannel;
import oracle.cloud.cpi.agent.transport.util.CpiAQUtils;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.CpiMessageType;

public class RedisChannel extends AbstractSyncChannel {

    private static final Logger LOGGER = Logger.getLogger(RedisChannel.class.getName());

    /**
     * Read once at class load, while syncSend(CpiMessage,int) rechecks the setting on each call,
     * so the header and the wait branch can follow different values if the setting changes.
     */
    private static final boolean perReplicaCache = CpiUtils.isPerReplicaCacheEnabled();
    private boolean saasFlag;
    private String namespace;

    private String tenant;
    private String environment;
    private String serviceInstanceOcid;

    public RedisChannel(String namespace) {
        this.namespace = namespace;
        this.saasFlag = true;
    }

    public RedisChannel(String namespace, String serviceInstanceOcid) {
        this.namespace = namespace;
        this.saasFlag = true;
        this.serviceInstanceOcid = serviceInstanceOcid;
    }

    @Override
    public void start () throws oracle.cloud.cpi.common.core.CpiException {
        try {
            connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connect() throws Exception {
        setDisabled(false);
    }

    @Override
    public void stop() {
    }

    @Override
    public void close() {

    }

    @Override
    public CpiMessage syncSend (CpiMessage message) throws CpiException {
        // The 120 passed on is replaced there by CpiAQUtils.getOverridingResponseTimeout.
        return syncSend(message, 120);
    }

    @Override
    public CpiMessage syncSend (CpiMessage requestCpiMessage, int responseWaitInterval) throws CpiException {
        if (CpiUtils.isPerReplicaCacheEnabled()) {
            requestCpiMessage.getHeaders().put("replicaCacheID", CpiUtils.getReplicaCacheID());
        }
        // The incoming interval is overwritten by the value taken from the message, and is written
        // into the Expiration header before serialization so it travels with the request.
        responseWaitInterval = CpiAQUtils.getOverridingResponseTimeout(requestCpiMessage);
        requestCpiMessage.getHeaders().put("Expiration", responseWaitInterval);
        byte[] serializedRequestMessage = AbstractCpiMessage.serialize(requestCpiMessage);

        return syncSend(requestCpiMessage, serializedRequestMessage, responseWaitInterval);
    }

    /**
     * Waits up to responseWaitInterval seconds for a reply keyed by the enqueued message id. Any
     * failure, including the no-reply CpiException built below, is rethrown by the outer catch as
     * a new CpiException whose text begins "Exception while compressing data".
     */
    public CpiMessage syncSend(CpiMessage requestCpiMessage, byte[] requestMesssageBytes, int responseWaitInterval) throws CpiException {
        CpiMessage responseCpiMessage = null;
        try {
            byte[] compressedmsg = CpiUtils.compress(requestMesssageBytes);
            byte[] redisResponseMsg = null;
            String enqMessageId = null;
            try {
                enqMessageId = CpiUtils.enqueueRedisMessage(namespace, compressedmsg, serviceInstanceOcid);
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, "Enqueued request with message with Id {0} corresponding to Namespace {1} and ServiceInstance OCID {2}", new Object[]{enqMessageId, namespace, serviceInstanceOcid});
                }

                long startingTime = System.currentTimeMillis();

                if (perReplicaCache) {
                    LOGGER.log(Level.FINE, "Per replica cache enabled");
                    CompletableFuture<byte[]> completableFuture = new CompletableFuture<>();

                    // The key is the enqueued id plus "RESP", so a response reaches this future
                    // only if SyncResponseListener delivers it under that same key.
                    SyncResponseManager.INSTANCE.registerResponseProcessor(enqMessageId + "RESP", completableFuture);

                    try {
                        // On timeout the reply stays null and the no-response error below is
                        // raised.
                        redisResponseMsg = completableFuture.get(responseWaitInterval, TimeUnit.SECONDS);
                    } catch (TimeoutException te) {
                        redisResponseMsg = null;
                        completableFuture.cancel(true);
                    } catch (Exception e) {
                        completableFuture.cancel(true);
                        throw e;
                    } finally {
                        // Removed on every path, so a late reply for this id finds no future and
                        // processResponse drops it.
                        SyncResponseManager.INSTANCE.deRegisterResponseProcessor(enqMessageId + "RESP");
                    }
                } else {
                    // Example: with 120 seconds, polling stops once 120000 ms have elapsed, about
                    // 2400 polls if each dequeue returns at once.
                    while (redisResponseMsg == null && (System.currentTimeMillis() - startingTime) < (responseWaitInterval * 1000)) {
                        redisResponseMsg = CpiUtils.dequeueRedisMessage(enqMessageId);
                        if (redisResponseMsg == null) {
                            sleep(50);
                        }
                    }
                }

            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception while performing a sync send ... ", exp);
                throw new CpiException(exp);
            }

            if (redisResponseMsg == null) {
                String errorMsg = MessageFormat.format("No response received within response time out window. Connectivity Agent may not be running, or temporarily facing connectivity issues to Oracle Integration Cloud Service. Please check the health of the Connectivity Agent in Agent Monitoring page. For additional insight into request {0} processing refer to the Connectivity Agent logs.", enqMessageId);
                LOGGER.log(Level.SEVERE, errorMsg);
                throw new CpiException(errorMsg);
            }

            byte[] cpiMesageBytes = CpiUtils.uncompress(redisResponseMsg, true);
            responseCpiMessage = AbstractCpiMessage.load(cpiMesageBytes);

            LOGGER.log(Level.INFO, "Response received  for message Id: {0} ", new Object[] {enqMessageId});


            // An ERROR reply is still returned to the caller. Here it is only logged, with the
            // message of any Exception in the ERROR header.
            if (responseCpiMessage.getMessageType() == CpiMessageType.ERROR) {
                LOGGER.log(Level.SEVERE, "Request {0} processing encountered error in the Connectivity Agent.", new Object[]{enqMessageId});

                if (responseCpiMessage.getHeaders() != null && responseCpiMessage.getHeaders().get("ERROR") != null) {
                    Object o = responseCpiMessage.getHeaders().get("ERROR");
                    if (o instanceof Exception) {
                        String errMsg = ((Exception) o).getMessage();
                        LOGGER.log(Level.SEVERE, "Request processing encountered error in the Connectivity Agent. {0} {1}", new Object[]{enqMessageId, errMsg});
                    }
                }
            }
        } catch (Exception exp) {
            throw new CpiException("Exception while compressing data " + exp.getLocalizedMessage());
        } finally {
            // stop has an empty body in this class, so this call changes no channel state.
            stop();
        }

        return responseCpiMessage;
    }

    /**
     * The interrupt is swallowed, so polling continues until a reply arrives or the time runs out.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ie) {

        }
    }

    @Override
    public CpiMessage syncSend(CpiMessage packet, String channelName) throws CpiException {
        // The channel name is ignored; the request goes to this channel's namespace.
        return syncSend(packet, 120);
    }

    /**
     * This and the other receive and send overrides do no work and return null.
     */
    @Override
    public CpiMessage receive() throws CpiException {
        return null;
    }

    @Override
    public CpiMessage receive(String destinationName) throws CpiException {
        return null;
    }

    @Override
    public String send(CpiMessage cpiMessage) throws CpiException {
        return null;
    }

    @Override
    public String send(byte[] data, Object dest) throws CpiException {
        return null;
    }

    @Override
    public String send(byte[] data, String destinationName) throws CpiException {
        return null;
    }

    @Override
    public void setSaasFlag(boolean saasFlag) {
        this.saasFlag = saasFlag;
    }
}
