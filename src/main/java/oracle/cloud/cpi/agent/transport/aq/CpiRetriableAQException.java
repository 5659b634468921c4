/*
 * Marks AQ failures worth retrying; the factory's retry loop catches only this type.
 */
package oracle.cloud.cpi.agent.transport.aq;

public class CpiRetriableAQException extends CpiAQException {
    public CpiRetriableAQException(Throwable cause) {
        super(cause);
    }

    public CpiRetriableAQException(String message) {
        super(message);
    }
}
