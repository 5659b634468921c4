package oracle.cloud.cpi.agent.audit;

/**
 * Kinds of audited events.
 */
public enum AuditType {
    START,
    STOP,
    ENVIRONMENT,
    ENDPOINT_ACTIVATION,
    ENDPOINT_DEACTIVATION;
}
