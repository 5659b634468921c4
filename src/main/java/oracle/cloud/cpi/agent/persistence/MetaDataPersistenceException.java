/*
 * Checked exception for failures while persisting activation metadata; each constructor passes its
 * arguments straight to Exception, and the DAO uses the message-and-cause form so the underlying
 * SQL or connection error stays attached.
 */
package oracle.cloud.cpi.agent.persistence;

public class MetaDataPersistenceException extends Exception{

    public MetaDataPersistenceException()
    {
        
    }

    public MetaDataPersistenceException(String message)
    {
        super(message);
    }

    public MetaDataPersistenceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MetaDataPersistenceException(Throwable cause)
    {
        super(cause);
    }

    protected MetaDataPersistenceException(String message, Throwable cause,
                             boolean enableSuppression,
                             boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
