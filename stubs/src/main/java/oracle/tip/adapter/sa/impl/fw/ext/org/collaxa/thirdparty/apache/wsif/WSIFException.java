/* Stand-in for the WSIF exception of the JCA binding (oracle.tip.adapter.sa.impl.fw.ext.org.collaxa.thirdparty.apache
   .wsif.WSIFException), written from this project's callers: the cause of a JCABindingException, carrying the real
   cause. */
package oracle.tip.adapter.sa.impl.fw.ext.org.collaxa.thirdparty.apache.wsif;

public class WSIFException extends Exception {

    private static final long serialVersionUID = 1L;

    public WSIFException(String message, Throwable cause) {
        super(message, cause);
    }
}
