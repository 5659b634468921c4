package oracle.cloud.cpi.agent.transport.aq;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * A class to track whether messages are available for a queue and whether it needs to check
 * if there are messages.
 *
 */
public class AQMessageTracker {

    private final ConcurrentMap<String, MessageStat> queueMap =
        new ConcurrentHashMap<String, MessageStat>();
    /**
     * After this many consecutive false answers for a queue, the next check answers true even with
     * no messages counted, so an idle queue is still polled now and then.
     */
    private static final int MAX_UNAVAILABLE_COUNT = 10;

    /**
     * Check whether a message is available for the given queue. It is available when a message has been
     * added to the given queue or it has been consecutively unavailable for 10 times i.e.
     * maximum number of unavailable count.
     *
     * @param queueName - name of the queue
     * @return true - if a message is available, otherwise false.
     */
    public boolean isMessageAvailable(final String queueName) {

        // For a queue with nothing added, the first ten calls return false while the counter
        // climbs to 10. The eleventh returns true and resets the counter to 0, and the cycle
        // repeats.
        MessageStat messageStat = queueMap.get(queueName);

        if (messageStat == null) {
            messageStat = new MessageStat();
            // putIfAbsent decides which thread registers the queue. A thread that loses drops its
            // own object and goes on with the winner's entry.
            if (queueMap.putIfAbsent(queueName, messageStat) == null) {
                messageStat.getConsecutiveUnavailableCount().incrementAndGet();
                return false;
            }
            messageStat = queueMap.get(queueName);
        }

        AtomicInteger numberOfMessages = messageStat.getNumberOfMessages();
        AtomicInteger consecutiveUnavailableCount =
            messageStat.getConsecutiveUnavailableCount();

        if((numberOfMessages.get() > 0) || (consecutiveUnavailableCount.get() == MAX_UNAVAILABLE_COUNT)) {
            consecutiveUnavailableCount.set(0);
            return true;
        }
        else {
            consecutiveUnavailableCount.incrementAndGet();
            return false;
        }
    }

    /**
     * This method adds the message to the tracker for the given queue thus marking available for that queue.
     *
     * @param queueName - name of the queue
     */
    public void addAvailableMessage(String queueName) {

        // Creates the entry if needed, so a message can be recorded before the queue was ever
        // checked.
        MessageStat messageStat = queueMap.computeIfAbsent(queueName, k -> new MessageStat());

        messageStat.getNumberOfMessages().incrementAndGet();
    }

    /**
     * This method removes a message from the tracker for the given queue.
     *
     * @param queueName - name of the queue
     */
    public void removeAvailableMessage(String queueName) {

        // For an unknown queue this does nothing and creates no entry.
        MessageStat messageStat = queueMap.get(queueName);

        if(messageStat == null) {
            return;
        }

        messageStat.getNumberOfMessages().decrementAndGet();
    }

    private class MessageStat
    {
        private AtomicInteger numberOfMessages;
        private AtomicInteger consecutiveUnavailableCount;

        public MessageStat()
        {
            this.numberOfMessages = new AtomicInteger(0);
            this.consecutiveUnavailableCount = new AtomicInteger(0);
        }

        public AtomicInteger getNumberOfMessages() {
            return numberOfMessages;
        }

        public AtomicInteger getConsecutiveUnavailableCount() {
            return consecutiveUnavailableCount;
        }
    }
}
