/* Stand-in for the JCA binding factory (oracle.tip.adapter.sa.api.JCABindingFactory), written from this project's
   callers. */
package oracle.tip.adapter.sa.api;

public interface JCABindingFactory {

    /** The interface described by the .jca/.wsdl the factory was made from; null for a factory made without them. */
    JCABindingInterface getJCABindingInterface();

    JCABindingEndpointContext createJCABindingEndpointContext();

    NormalizedMessage createNormalizedMessage();
}
