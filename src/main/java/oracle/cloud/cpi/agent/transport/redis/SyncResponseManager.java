/*
 * Process-wide registry, held in a single enum instance, that maps request ids to futures
 * completed with response bytes. RedisChannel registers a future before waiting and removes it
 * afterwards. processResponse completes only a registered future, so a response with no registered
 * future is dropped. The registry also starts and stops the SyncResponseListener thread.
 */
package oracle.cloud.cpi.agent.transport.redis;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum SyncResponseManager {

    INSTANCE;

    private static final Logger LOGGER = Logger.getLogger(SyncResponseManager.class.getName());
    private ConcurrentMap<String, CompletableFuture<byte[]>> responseMap = new ConcurrentHashMap<>();
    private SyncResponseListener responseListener = new SyncResponseListener();
    private boolean listenerStarted = false;

    public void registerResponseProcessor(String messageID, CompletableFuture<byte[]> respFuture) {
        responseMap.put(messageID,  respFuture);
    }

    public void deRegisterResponseProcessor(String messageID) {
        responseMap.remove(messageID);
    }

    public void processResponse(String messageID, byte[] responseMsg) {
        CompletableFuture<byte[]> respFuture = responseMap.get(messageID);
        if (respFuture != null) {
            respFuture.complete(responseMsg);
        }
    }

    public void startReplicaListener(){
        if (!listenerStarted) {
            // A Thread can be started only once, so after an earlier start the listener is
            // replaced by a new one before it is started.
            if (responseListener.getState() != Thread.State.NEW) {
                responseListener = new SyncResponseListener();
            }
            responseListener.setEnable(true);
            responseListener.start();
            listenerStarted = true;
            LOGGER.log(Level.SEVERE, "Replica response listener started ");
        }
    }

    public void stopReplicaListener() {
        responseListener.setEnable(false);
            listenerStarted = false;
    }

}
