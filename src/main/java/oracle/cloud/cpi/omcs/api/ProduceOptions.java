/*
 * Sets how messages are produced: delivery is always persistent, while priority and time to live
 * can be set and start at the JMS defaults.
 */
package oracle.cloud.cpi.omcs.api;

import javax.jms.Message;

/**
 * Options of a message producer: delivery mode, priority and time to live (ms, 0 = never expires).
 */
public class ProduceOptions {

    public enum DeliveryMode {
        /**
         * Persistent is the only constant, and code holds the matching javax.jms.DeliveryMode
         * value.
         */
        PERSISTENT(javax.jms.DeliveryMode.PERSISTENT);

        private final int code;

        DeliveryMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * JMS defines these defaults as priority 4 and time to live 0.
     */
    private int priority = Message.DEFAULT_PRIORITY;
    private long timeToLive = Message.DEFAULT_TIME_TO_LIVE;

    /**
     * Has no setter, so callers always get PERSISTENT.
     */
    public DeliveryMode getDeliveryMode() {
        return DeliveryMode.PERSISTENT;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Not checked against the JMS range of 0 to 9.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }
}
