/*
 * Holds the JMS message selector for a consumer; null, the default, means no selector, and
 * toString shows its current value.
 */
package oracle.cloud.cpi.omcs.api;

/**
 * Options of a message consumer.
 */
public class ConsumeOptions {

    private String messageSelector;

    public String getMessageSelector() {
        return messageSelector;
    }

    public void setMessageSelector(String messageSelector) {
        this.messageSelector = messageSelector;
    }

    @Override
    public String toString() {
        return "ConsumeOptions[selector=" + messageSelector + "]";
    }
}
