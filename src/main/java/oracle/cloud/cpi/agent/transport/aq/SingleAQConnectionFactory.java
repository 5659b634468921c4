/*
 * Shares one AQ connection, opened on first request, among all callers until reset closes it; the
 * next getConnection then opens a fresh one. Its config is created with defaults, and no data
 * source name is set here.
 */
package oracle.cloud.cpi.agent.transport.aq;

import java.sql.SQLException;

import oracle.cloud.cpi.agent.common.AQConnectionConfig;

public class SingleAQConnectionFactory implements AQConnectionFactory {

    private static SingleAQConnectionFactory instance;

    private AQConnectionConfig aqConnectionConfig = null;
    private AQConnection aqConnection = null;

    private SingleAQConnectionFactory() {
        aqConnectionConfig = new AQConnectionConfig();
    }

    public static SingleAQConnectionFactory getInstance() {
        if (instance == null) {
            instance = new SingleAQConnectionFactory();
        }
        return instance;
    }

    @Override
    public void reset() throws CpiAQException {
        // There is nothing to close when no connection has been opened or after an earlier reset.
        if (aqConnection == null) {
            return;
        }

        try {
            aqConnection.close();
        } catch (SQLException e) {
            throw new CpiAQException(e);
        } finally {
            // Cleared in finally so that even a failed close leaves the factory ready to open a
            // new connection.
            aqConnection = null;
        }
    }


    @Override
    public AQConnection getConnection() throws CpiAQException {
        try {
            if (aqConnection == null) {
                AQConnection newConnection = new AQConnection(aqConnectionConfig);
                newConnection.init();
                // Assigned only after init succeeds, so a failed init never leaves a half-opened
                // connection cached.
                aqConnection = newConnection;
            }
            return aqConnection;
        } catch (Exception exp) {
            reset();
            throw new CpiAQException(exp);
        }
    }

    @Override
    public AQConnection getConnectionWithRetry(int retryCount, long retryDelay)
        throws CpiAQException {
        // The retry count and delay are ignored, and exactly one attempt is made.
        return getConnection();
    }

    @Override
    public void releaseConnection(AQConnection aqConnection) {
        //Do nothing here. releaseConnection is taken care in reset for single connection
    }
}
