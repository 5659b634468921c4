/* Stand-in for the inbound JCA listener (oracle.tip.adapter.sa.api.JCABindingListener), written from this project's
   callers. */
package oracle.tip.adapter.sa.api;

public interface JCABindingListener {

    /** One-way delivery. */
    void post(NormalizedMessage message) throws JCABindingException;

    /** Synchronous delivery; answers the reply. */
    NormalizedMessage request(NormalizedMessage message) throws JCABindingException;
}
