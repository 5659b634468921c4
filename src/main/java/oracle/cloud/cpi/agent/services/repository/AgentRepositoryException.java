package oracle.cloud.cpi.agent.services.repository;

public class AgentRepositoryException extends Exception {

    /**
     * Creates a new instance of <code>AgentRepositoryException</code> without
     * detail message.
     */
    public AgentRepositoryException() {
    }


    /**
     * Constructs an instance of <code>AgentRepositoryException</code> with the
     * specified detail message.
     * @param msg the detail message.
     */
    public AgentRepositoryException(String msg) {
        super(msg);
    }

    public AgentRepositoryException(String msg, Throwable exp) {
        super(msg,exp);
    }

    public AgentRepositoryException(Throwable exp)
    {
      super(exp);
    }

    /**
     * Exposes the Throwable constructor that can turn off suppression and stack trace capture. It
     * is protected, so only subclasses and this package can call it.
     */
    protected AgentRepositoryException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
    {
      super(message, cause, enableSuppression, writableStackTrace);
    }
}
