/*
 * A checked exception that the CPI code throws and extends (for example CpiOmcsException); each
 * constructor passes its arguments straight to Exception.
 */
package oracle.cloud.cpi.common.core;

/**
 * General CPI exception.
 */
public class CpiException extends Exception {

    private static final long serialVersionUID = 5094937623426519131L;

    public CpiException() {
        super();
    }

    public CpiException(String message) {
        super(message);
    }

    public CpiException(Throwable cause) {
        super(cause);
    }

    public CpiException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Lets subclasses turn off suppressed exceptions or the stack trace.
     */
    protected CpiException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
