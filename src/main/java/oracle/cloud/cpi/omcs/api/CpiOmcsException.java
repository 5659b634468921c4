/*
 * A checked CpiException for messaging service failures, built from a message or from a cause;
 * with a cause only, the message is the cause's toString.
 */
package oracle.cloud.cpi.omcs.api;

import oracle.cloud.cpi.common.core.CpiException;

/**
 * Failure talking to the messaging service.
 */
public class CpiOmcsException extends CpiException {

    private static final long serialVersionUID = -1748237765023412338L;

    public CpiOmcsException(String message) {
        super(message);
    }

    public CpiOmcsException(Throwable cause) {
        super(cause);
    }
}
