/* Stand-in for the JCA binding exception (oracle.tip.adapter.sa.api.JCABindingException), written from this
   project's callers. Failures of the file-adapter stand-in carry a WSIFException as cause, which carries the real
   cause. */
package oracle.tip.adapter.sa.api;

public class JCABindingException extends Exception {

    private static final long serialVersionUID = 1L;

    private boolean retryable;

    public JCABindingException(Throwable cause) {
        super(cause);
    }

    /** Marks the failure as worth retrying (the file-adapter stand-in retries every failed delivery anyway). */
    public void setIsRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    @Override
    public String toString() {
        return retryable ? super.toString() + " (retryable)" : super.toString();
    }
}
