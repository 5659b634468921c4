/*
 * Checked exception that the artifact DAO methods throw. It either carries a plain message, such
 * as a missing zip path or an invalid group name, or wraps the underlying IO, SQL or naming
 * failure as its cause. Each constructor passes straight through to Exception, including the
 * protected one that controls suppression and stack trace capture.
 */
package oracle.cloud.cpi.agent.persistence;

/**
 * This class represents the exception raised while processing
 * the agent artifacts for ICS
 */
public class AgentArtifactsPersistenceException extends Exception {
    public AgentArtifactsPersistenceException() {
        super();
    }

    public AgentArtifactsPersistenceException(String message) {
        super(message);
    }

    public AgentArtifactsPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public AgentArtifactsPersistenceException(Throwable cause) {
        super(cause);
    }

    protected AgentArtifactsPersistenceException(String message, Throwable cause,
                                      boolean enableSuppression,
                                      boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
