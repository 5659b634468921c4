package oracle.cloud.cpi.agent.transport.aq;

import oracle.cloud.cpi.common.core.CpiException;

/**
 *
 * Base AQ Exception from which all the exceptions inherit from
 *
 */
public class CpiAQException extends CpiException {
    /**
     * Base type; catching it covers connection and retriable failures alike.
     */
    public CpiAQException(Throwable cause) {
        super(cause);
    }

    public CpiAQException(String message) {
        super(message);
    }
}
