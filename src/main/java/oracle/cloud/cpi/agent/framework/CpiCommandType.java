/*
 * Fixed set of command kinds, defined only by their constant names, with no attached data or
 * behavior.
 */
package oracle.cloud.cpi.agent.framework;

/**
 * Enumeration of command types
 */
public enum CpiCommandType {
    DESIGN,
    ACTIVATION,
    DEACTIVATION,
    RUNTIME,
    RUNTIME_SYNC,
    GROUND_CLOUD_RUNTIME,
    GROUND_CLOUD_RUNTIME_SYNC,
    HEALTH,
    REGISTER_CUSTOM_ADAPTER;
}
