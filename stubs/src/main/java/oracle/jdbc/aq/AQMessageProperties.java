/* Stand-in for the Oracle JDBC driver's AQ message properties (oracle.jdbc.aq.AQMessageProperties), written from
   this project's callers. */
package oracle.jdbc.aq;

import java.sql.Timestamp;

public final class AQMessageProperties {

    String correlation;
    int priority = 0;
    int expiration = -1;
    String exceptionQueue;
    Timestamp enqueueTime;

    AQMessageProperties() {
    }

    public String getCorrelation() {
        return correlation;
    }

    public void setCorrelation(String correlation) {
        this.correlation = correlation;
    }

    /** Lower values are dequeued first. */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Seconds the message stays available after enqueue; -1 (or any value <= 0) means never expire. */
    public int getExpiration() {
        return expiration;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    /** Queue that receives the message when it expires; without one an expired message is dropped. */
    public void setExceptionQueue(String exceptionQueue) {
        this.exceptionQueue = exceptionQueue;
    }

    /** Set on dequeued messages only. */
    public Timestamp getEnqueueTime() {
        return enqueueTime;
    }
}
