/*
 * Raised by AQ connections when they are marked unusable or wrap a non-SQL failure.
 */
package oracle.cloud.cpi.agent.transport.aq;

public class CpiAQConnectionException extends CpiAQException {
    public CpiAQConnectionException(Throwable cause) {
        super(cause);
    }

    public CpiAQConnectionException(String message) {
        super(message);
    }
}
