/*
 * Checked exception thrown by the activation service; the activation code uses the message form
 * for a missing context entry and the cause form to wrap repository failures. Each constructor
 * delegates to Exception unchanged.
 */
package oracle.cloud.cpi.agent.services.activation;

public class AgentActivationException extends Exception {
       
    public AgentActivationException()
    {
        
    }

    public AgentActivationException(String message)
    {
        super(message);
    }

    public AgentActivationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public AgentActivationException(Throwable cause)
    {
        super(cause);
    }

    protected AgentActivationException(String message, Throwable cause,
                             boolean enableSuppression,
                             boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
