/* Stand-in for an inbound JCA endpoint (oracle.tip.adapter.sa.api.JCABindingService), written from this project's
   callers. */
package oracle.tip.adapter.sa.api;

public interface JCABindingService {

    void registerServiceListenerWithRejectionHandler(JCABindingListener listener);

    void create() throws JCABindingException;

    /** Starts (or resumes) delivering messages to the listener. */
    void activate() throws JCABindingException;

    /** Stops delivering until activate() is called again. */
    void deactivate();

    /** Stops for good. */
    void close();
}
