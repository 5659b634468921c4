/* Stand-in for an outbound JCA endpoint (oracle.tip.adapter.sa.api.JCABindingReference), used by this project's
   outbound invoke code. */
package oracle.tip.adapter.sa.api;

public interface JCABindingReference {

    /** Sends the message and answers the outcome. */
    NormalizedMessage request(NormalizedMessage message) throws JCABindingException;

    /** Sends the message, no answer. */
    void post(NormalizedMessage message) throws JCABindingException;

    void close();
}
