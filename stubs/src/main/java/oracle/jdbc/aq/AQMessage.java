/* Stand-in for the Oracle JDBC driver's AQ message (oracle.jdbc.aq.AQMessage), written from this project's callers. */
package oracle.jdbc.aq;

public final class AQMessage {

    private final AQMessageProperties properties;
    private byte[] payload;
    private byte[] messageId;

    AQMessage(AQMessageProperties properties) {
        this.properties = properties;
    }

    public AQMessageProperties getMessageProperties() {
        return properties;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /** Set only when the enqueue or dequeue options asked to retrieve the message id; null otherwise. */
    public byte[] getMessageId() {
        return messageId;
    }

    /* Not public: set by the queue code, and found by reflection in ATPAQConnection. */
    void setMessageId(byte[] messageId) {
        this.messageId = messageId;
    }
}
