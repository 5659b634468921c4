package oracle.cloud.cpi.agent.transport.aq;

import oracle.cloud.cpi.agent.transport.CpiConnectionFactory;

/**
 *
 * Defines all AQ connection Factory contracts other AQ connection factories need to adhere to.
 *
 */
public interface AQConnectionFactory extends CpiConnectionFactory {
    /**
     * Resets AQ connection Factory and it's contracts.
     *
     * @throws CpiAQException
     */
    void reset() throws CpiAQException;

    /**
     * Get an AQ connection
     *
     * @return a AQ Connection
     * @throws CpiAQException
     */
    AQConnection getConnection() throws CpiAQException;

    /**
     * Get an AQ connection with retry logic
     *
     * @param retryCount The maximum number of retries to establish an AQ connection
     * @param retryDelay A delay in milliseconds between a retries
     * @return a AQ Connection
     * @throws CpiAQException
     */
    AQConnection getConnectionWithRetry(int retryCount,
                                        long retryDelay) throws CpiAQException;

    /**
     * Releases/disposes an AQ connection
     * @param connection  The AQ connection that needs to be released
     */
    void releaseConnection(AQConnection connection);
}
