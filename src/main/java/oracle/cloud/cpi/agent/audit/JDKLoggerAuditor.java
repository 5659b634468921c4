package oracle.cloud.cpi.agent.audit;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Auditor writing audit events to the java.util.logging logger "oracle.cloud.cpi.agent.audit".
 */
public final class JDKLoggerAuditor {

    private static final String AUDIT_LOGGER_NAME = "oracle.cloud.cpi.agent.audit";
    private static final JDKLoggerAuditor INSTANCE = new JDKLoggerAuditor();

    private volatile Logger logger = Logger.getLogger(AUDIT_LOGGER_NAME);

    private JDKLoggerAuditor() {
    }

    public static JDKLoggerAuditor getInstance() {
        return INSTANCE;
    }

    public void audit(AuditEvent event) {
        logger.log(Level.INFO, "AUDIT {0}", event);
    }

    /**
     * Takes up the audit logger again after the logging configuration was re-read.
     */
    public void reset() {
        logger = Logger.getLogger(AUDIT_LOGGER_NAME);
    }
}
