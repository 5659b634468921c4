package oracle.cloud.cpi.agent.alert;

/**
 * Kinds of alerts.
 */
public enum AlertType {
    /** Invalid OIC credentials. */
    INV_CRED,
    /** Out of memory. */
    OOM,
    /** Adapter timeout. */
    ADPTR_TO,
    CUSTOM;
}
