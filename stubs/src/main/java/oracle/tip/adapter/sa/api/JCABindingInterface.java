/* Stand-in for the JCA binding interface (oracle.tip.adapter.sa.api.JCABindingInterface), written from this
   project's callers: one endpoint of a .jca file, inbound (service) or outbound (reference). */
package oracle.tip.adapter.sa.api;

public interface JCABindingInterface {

    enum JcaRuntimeMode {
        MODE_PRODUCTION, MODE_DEVELOPMENT
    }

    /** The operation names of the .jca endpoint. */
    String[] getJCABindingOperations();

    void setRuntimeMode(JcaRuntimeMode mode);

    /** Inbound endpoint for the operation; it delivers to a listener once created and activated. */
    JCABindingService createJCABindingService(String operation, JCABindingEndpointContext context);

    /** Outbound endpoint for the operation. */
    JCABindingReference createJCABindingReference(String operation, JCABindingEndpointContext context);
}
