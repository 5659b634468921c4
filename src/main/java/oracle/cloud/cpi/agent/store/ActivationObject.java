package oracle.cloud.cpi.agent.store;

/**
 * An activated endpoint: known by its activation id, or (older layout) by its full endpoint name
 * "composite|endpoint", with its direction.
 */
public interface ActivationObject {

    enum Direction {
        INBOUND,
        OUTBOUND;
    }

    String getActivationId();

    /**
     * @return the full endpoint name "composite|endpoint", or null
     */
    String getEndpointId();

    Direction getDirection();
}
