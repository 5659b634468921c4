/* Stand-in for the Oracle JDBC driver's AQ enqueue options (oracle.jdbc.aq.AQEnqueueOptions), written from this
   project's callers. */
package oracle.jdbc.aq;

public final class AQEnqueueOptions {

    boolean retrieveMessageId;

    public void setRetrieveMessageId(boolean retrieveMessageId) {
        this.retrieveMessageId = retrieveMessageId;
    }
}
