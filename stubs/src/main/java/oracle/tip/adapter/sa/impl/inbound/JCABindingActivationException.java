/* Stand-in for the JCA activation failure (oracle.tip.adapter.sa.impl.inbound.JCABindingActivationException),
   written from this project's callers. */
package oracle.tip.adapter.sa.impl.inbound;

public class JCABindingActivationException extends Exception {

    private static final long serialVersionUID = 1L;

    public JCABindingActivationException(String message) {
        super(message);
    }

    public JCABindingActivationException(Throwable cause) {
        super(cause);
    }
}
