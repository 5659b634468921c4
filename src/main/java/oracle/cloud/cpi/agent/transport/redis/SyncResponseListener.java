/*
 * Background thread that, while enabled, repeatedly takes a response list from
 * CpiUtils.dequeueRedisMessage. Each list is handed to a cached thread pool, which passes element
 * 0 as the id and element 1 as the bytes to SyncResponseManager.processResponse. A failure is
 * logged as a warning and the loop retries.
 */
package oracle.cloud.cpi.agent.transport.redis;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.util.CpiUtils;

class SyncResponseListener extends Thread {

    private volatile boolean enable = true;
    private ExecutorService executorService = Executors.newCachedThreadPool();
    private static final Logger LOGGER = Logger.getLogger(SyncResponseListener.class.getName());


    @Override
    public void run() {
        // Because enable is volatile, setEnable(false) from another thread ends the loop once the
        // current dequeue returns.
        while (enable) {
            try {
                List responseList = CpiUtils.dequeueRedisMessage();
                CompletableFuture.supplyAsync(() -> {
                    completeFuture(responseList);
                    return null;
                }, executorService);
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, "Response listening failed with error {0}. Will be retried", t.getMessage());
            }
        }
    }

    private void completeFuture(List responseList){
        // A null list is skipped without any logging.
        if(responseList != null) {
            LOGGER.log(Level.INFO, "Receive response  for the request " + (String)responseList.get(0));
            SyncResponseManager.INSTANCE.processResponse((String)responseList.get(0), (byte[])responseList.get(1));
        }

    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

}
