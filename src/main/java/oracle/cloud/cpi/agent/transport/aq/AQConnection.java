/*
 * Wraps one Oracle JDBC connection taken from the configured data source and offers AQ enqueue and
 * dequeue, plus plain SQL update and query, on it. init() must run first, because every other
 * operation uses the wrapped connection directly. Enqueue and dequeue both check the corrupted
 * flag, which callers set, and throw CpiAQConnectionException when it is set.
 * sendRequestReceiveResponse chains the two: it enqueues a request, then waits on a response queue
 * for a message whose correlation equals the request's message id.
 */
package oracle.cloud.cpi.agent.transport.aq;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.cloud.connectivity.services.util.AQUtils;
import oracle.cloud.cpi.agent.common.AQConnectionConfig;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.aq.AQDequeueOptions;
import oracle.jdbc.aq.AQEnqueueOptions;
import oracle.jdbc.aq.AQMessage;

/**
 *
 * A simple class to wrap {@link OracleConnection}.
 *
 */
public class AQConnection {

    private static final Logger LOGGER = Logger.getLogger(AQConnection.class.getName());

    private static final AQMessageTracker AQ_MESSAGE_TRACKER = new AQMessageTracker();

    /**
     * Null until init() succeeds; protected so ATPAQConnection can prepare calls on it directly.
     */
    protected OracleConnection connection = null;
    private AQConnectionConfig connectionConfig = null;
    /**
     * Once set true through setCorrupted, every enqueue and dequeue refuses to run; isUsable makes
     * no database round trip.
     */
    private boolean corrupted = false;

    public AQConnection(AQConnectionConfig connectionConfig) {
        this.connectionConfig = connectionConfig;
    }

    void init() throws CpiRetriableAQException {
        createAQConnection();
    }

    private void createAQConnection() throws CpiRetriableAQException {
        // A missing data source and any failure getting or unwrapping a connection are both
        // reported as retriable, so the factory's retry loop tries again.
        DataSource datasource = connectionConfig.getDataSource();
        if (datasource == null) {
            throw new CpiRetriableAQException("DataSource lookup failed.");
        }
        try {
            Connection connection = datasource.getConnection();
            this.connection = connection.unwrap(OracleConnection.class);
        } catch (Exception exp) {
            throw new CpiRetriableAQException(exp);
        }
    }

    public AQMessage dequeue (String queueName,
                              AQDequeueOptions deqopt,
                              String queueType)
        throws SQLException, CpiAQConnectionException {

        long startTime = System.currentTimeMillis();

        // This changes the caller's options object, so every call restarts the search from the
        // head of the queue.
        deqopt.setNavigation(AQDequeueOptions.NavigationOption.FIRST_MESSAGE);

        AQMessage message = null;
        if (isUsable()) {

                 message = connection.dequeue(queueName, deqopt, queueType);
                 commit();

                if (message != null) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE,
                                   "Took {0} ms to perform a dequeue operation on connection {1} ",
                                   new Object[] { System.currentTimeMillis() -
                                                  startTime, this });
                    }

                    return message;
                } else {
                    return null;
                }
            } else {
                throw new CpiAQConnectionException("Connection is unusable");
            }
        }


    /**
     * The body is empty, yet every enqueue and dequeue here and in ATPAQConnection calls it after
     * the operation, so a change here affects both paths.
     */
    public void commit() throws SQLException {
      // Intentionally a no-op.
    }

    /**
     * Requires a successful init(), because the wrapped connection is dereferenced without a null
     * check.
     */
    public void close() throws SQLException {
        connection.close();
    }

    public String enqueue (String queueName,
                                  AQEnqueueOptions opt,
                                  AQMessage mesg)
            throws SQLException, CpiAQConnectionException {
        long startTime = System.currentTimeMillis();

        String msgID = null;
        if (isUsable()) {
          connection.enqueue(queueName,opt,mesg);
          commit();
          if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "Took {0} ms to perform an enqueue operation on connection {1} ",
                       new Object[] { System.currentTimeMillis() - startTime, this });
          }

          // The id is read back from the message after the driver call, so it is filled in only
          // when the enqueue options asked for it; AQUtils turns it into the hex string that is
          // returned.
          byte[] messageId = mesg.getMessageId();
          msgID = AQUtils.byteBufferToHexString(messageId);
          return msgID;

        } else {
          throw new CpiAQConnectionException("Connection is unusable");
        }
    }


    public AQMessage sendRequestReceiveResponse(String requestQueueName,
                                                AQEnqueueOptions opt,
                                                AQMessage requestMessage,
                                                String responseQueueName,
                                                int responseWaitInterval,
                                                String queueType) throws SQLException,
                                                                         CpiAQConnectionException {
        // The id is required because it becomes the correlation value that selects the reply from
        // the response queue.
        opt.setRetrieveMessageId(true);
        String messageId = enqueue(requestQueueName, opt, requestMessage);

        AQDequeueOptions deqopt = new AQDequeueOptions();
        deqopt.setRetrieveMessageId(true);
        // If no correlated reply arrives within this wait, dequeue returns null.
        deqopt.setWait(responseWaitInterval);
        deqopt.setCorrelation(messageId);
        return dequeue(responseQueueName, deqopt, queueType);
    }

    public boolean isUsable() {
        return !isCorrupted();
    }

    public boolean isCorrupted() {
        return this.corrupted;
    }

    public void setCorrupted(boolean corrupted) {
        this.corrupted = corrupted;
    }

    /**
     * An SQLException from creating or executing the statement is logged at FINE and not rethrown,
     * so the method returns normally either way; the statement is always closed, and close errors
     * are ignored.
     */
    public void updateDatabase(String sql) throws SQLException {
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            stmt.executeUpdate(sql);
        } catch (SQLException sqlex) {
            LOGGER.log(Level.FINE,
                       "Exception (" + sqlex.getMessage() +
                       ") while trying to execute \"" + sql + "\"");
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * The caller must close the returned ResultSet to free the statement; the finally block closes
     * the statement itself only when no ResultSet was produced, that is, when executeQuery threw.
     */
    public ResultSet queryDatabase(String sql) throws SQLException {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(sql);
            // The statement is closed together with the returned result set.
            stmt.closeOnCompletion();
        } catch (SQLException sqlex) {
            throw sqlex;
        } finally {
            if (stmt != null && rs == null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
        }
        return rs;
    }


}
