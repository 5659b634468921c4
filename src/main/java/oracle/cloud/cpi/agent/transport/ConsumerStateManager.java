/*
 * Process-wide, thread-keyed record of where each consumer thread is in its work cycle. Consumer
 * threads call the stage methods, each of which replaces the calling thread's entry with a fresh
 * ConsumerState and so resets its timestamp. deleteStatusEntry drops the calling thread's entry.
 * ConsumerThreadMonitor reads the names and states to find threads whose entry has not been
 * refreshed.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConsumerStateManager {
    private static final Logger LOGGER = Logger.getLogger(ConsumerStateManager.class.getName());

    /**
     * Keyed by thread name, so two threads with the same name overwrite each other's entry.
     */
    private static ConcurrentMap<String, ConsumerState> stateHashMap = new ConcurrentHashMap<>();

    public ConsumerStateManager() {
    }

    public static void callingICSToConsume() {
        stateHashMap.put(Thread.currentThread().getName(), new ConsumerState(ConsumerState.State.CALLING_OIC_TO_CONSUME));
    }
    public static void callingICSToConsumeDone() {
        stateHashMap.put(Thread.currentThread().getName(), new ConsumerState(ConsumerState.State.CALLING_OIC_TO_CONSUME_DONE));
    }
    public static void invokingAdapterToProcess() {
        stateHashMap.put(Thread.currentThread().getName(), new ConsumerState(ConsumerState.State.INVOKING_ADAPTER_TO_PROCESS));
    }
    public static void invokingAdapterToProcessDone() {
        stateHashMap.put(Thread.currentThread().getName(), new ConsumerState(ConsumerState.State.INVOKING_ADAPTER_TO_PROCESS_DONE));
    }
    public static void sendingResponseToICS() {
        stateHashMap.put(Thread.currentThread().getName(), new ConsumerState(ConsumerState.State.SENDING_RESPONSE_TO_OIC));
    }
    public static void sendingResponseToICSDone() {
        stateHashMap.put(Thread.currentThread().getName(), new ConsumerState(ConsumerState.State.SENDING_RESPONSE_TO_OIC_DONE));
    }
    public static void handingCaughtException() {
        stateHashMap.put(Thread.currentThread().getName(), new ConsumerState(ConsumerState.State.HANDLING_CAUGHT_EXCEPTION));
    }
    public static void throwableEncountered() {
        stateHashMap.put(Thread.currentThread().getName(), new ConsumerState(ConsumerState.State.THROWABLE_ENCOUNTERED));
    }

    public static ConsumerState getConsumerState(String threadName) {
        return stateHashMap.get(threadName);
    }

    public static Set<String> getConsumerThreadNames(){
        // Returns the map's live key view: entries added or removed later can appear during
        // iteration without ConcurrentModificationException, and a name seen here may be gone by
        // the time its state is fetched.
        return stateHashMap.keySet();
    }

    public static void deleteStatusEntry() {
        stateHashMap.remove(Thread.currentThread().getName());
    }

    public static void dump() {
        LOGGER.log(Level.FINEST, stateHashMap.toString());
    }


}
