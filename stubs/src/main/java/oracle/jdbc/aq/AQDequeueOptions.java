/* Stand-in for the Oracle JDBC driver's AQ dequeue options (oracle.jdbc.aq.AQDequeueOptions), written from this
   project's callers. */
package oracle.jdbc.aq;

public final class AQDequeueOptions {

    /** Where a dequeue starts looking; every dequeue here starts from the first message. */
    public enum NavigationOption {
        FIRST_MESSAGE
    }

    boolean retrieveMessageId;
    /** Seconds to wait for a message: 0 = do not wait, negative = wait forever (the default). */
    int wait = -1;
    private String correlation;

    public void setRetrieveMessageId(boolean retrieveMessageId) {
        this.retrieveMessageId = retrieveMessageId;
    }

    public void setWait(int wait) {
        this.wait = wait;
    }

    public String getCorrelation() {
        return correlation;
    }

    /** Only messages with exactly this correlation are dequeued; null means any message. */
    public void setCorrelation(String correlation) {
        this.correlation = correlation;
    }

    public void setNavigation(NavigationOption navigation) {
        // FIRST_MESSAGE is the only option, and it is what every dequeue does.
    }
}
