/*
 * Performs AQ enqueue and dequeue through database stored procedures instead of the driver's
 * native AQ calls, reusing the base class's connection, corrupted check and empty commit. Each
 * call binds inputs and out parameters, executes the procedure, and turns a nonzero error-code out
 * parameter into an SQLException carrying that code. Dequeue rebuilds an AQMessage from the
 * returned payload, expiration and message id; enqueue returns the new message id as a hex string.
 * Plain SQL updates and queries are inherited unchanged.
 */
package oracle.cloud.cpi.agent.transport.aq;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.services.util.AQUtils;
import oracle.cloud.cpi.agent.common.AQConnectionConfig;
import oracle.jdbc.aq.AQDequeueOptions;
import oracle.jdbc.aq.AQEnqueueOptions;
import oracle.jdbc.aq.AQFactory;
import oracle.jdbc.aq.AQMessage;
import oracle.jdbc.aq.AQMessageProperties;

public class ATPAQConnection extends AQConnection {
  private static final Logger LOGGER =
    Logger.getLogger(ATPAQConnection.class.getName());

  public ATPAQConnection(AQConnectionConfig connectionConfig) {
    super(connectionConfig);
  }


  /**
   * Calls the stored procedure to dequeue a message from the queue
   * @return  the dequeued message, or null if none is available
   */
  @Override
  public AQMessage dequeue (String queueName,
                            AQDequeueOptions deqopt,
                            String queueType)
      throws SQLException, CpiAQConnectionException {

      long startTime = System.currentTimeMillis();
      // Only the queue name and this correlation reach the procedure; a null correlation is bound
      // as a VARCHAR NULL.
      String correlationID = deqopt.getCorrelation();
      deqopt.setNavigation(AQDequeueOptions.NavigationOption.FIRST_MESSAGE);

      AQMessage mesg = null;
      CallableStatement callableStmt = null;

    if (isUsable()) {

        try {
       // Out parameters: payload, message id, expiration time and error code
            callableStmt =
                    connection.prepareCall("{call OIC_DEQUEUE_MESSAGE_PRC(?,?,?,?,?,?)}");

            // Out indices 3 to 6 follow the order in the comment above; indices 1 and 2 are the
            // inputs for queue name and correlation.
            callableStmt.registerOutParameter(3, Types.BLOB);
            callableStmt.registerOutParameter(4, Types.BINARY);
            callableStmt.registerOutParameter(5, Types.INTEGER);
            callableStmt.registerOutParameter(6, Types.INTEGER);

            if(correlationID != null)
            {
                callableStmt.setString(2, correlationID);
            }
            else
            {
                callableStmt.setNull(2, Types.VARCHAR);
            }

            callableStmt.setString(1, queueName);

            callableStmt.execute();

            Blob myBlob = callableStmt.getBlob(3);
            byte[]  msgID = callableStmt.getBytes(4);
            int     expirationTime = callableStmt.getInt(5);
            int    errCode = callableStmt.getInt(6);

            // The thrown SQLException carries errCode as its vendor code, so the catch below
            // handles it too: an errCode of 25228 or -25228 ends in a null return, and any other
            // value propagates.
            if (errCode != 0)
            {
               throw new SQLException("Dequeue Failure. SQL Error code: "+ errCode, null, errCode);
            }

      // Create a message object with given message properties and payload.
            byte[] msg = myBlob.getBytes(1, (int)myBlob.length());
            AQMessageProperties msgprop =  AQFactory.createAQMessageProperties();
            msgprop.setExpiration(expirationTime);
            mesg = AQFactory.createAQMessage(msgprop);
            mesg.setPayload(msg);
            // The id is set by calling setMessageId, a method declared on the message's runtime
            // class that may not be public, through reflection; any reflective failure is wrapped
            // as CpiAQConnectionException below.
            Method method = mesg.getClass().getDeclaredMethod("setMessageId", byte[].class);
            method.setAccessible(true);
            method.invoke(mesg, msgID);
        } catch (SQLException e) {
            // ORA-25228: no message available within the wait interval
            if ((e.getErrorCode() == 25228) || (e.getErrorCode() == -25228)) {
                return null;
            }
            throw e;
        } catch (Exception e) {
          throw new CpiAQConnectionException(e);

        } finally {
          if (callableStmt != null) {
            try {
              callableStmt.close();
            } catch (Exception e) {
            }
          }
        }

        // Reached only after a successful procedure call, since every failure above either returns
        // or throws.
        commit();

        if (mesg != null) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE,
                           "Took {0} ms to perform a dequeue operation on connection {1} ",
                           new Object[] { System.currentTimeMillis() -
                                          startTime, this });
            }

            return mesg;
        } else {
            return null;
        }
    } else {
        throw new CpiAQConnectionException("Connection is unusable");
    }
  }


  @Override
  public String enqueue (String queueName,
                                AQEnqueueOptions opt,
                                AQMessage mesg)
          throws SQLException, CpiAQConnectionException {
      long startTime = System.currentTimeMillis();

      String msgID = null;
      CallableStatement callableStmt = null;

    if (isUsable()) {

        try {
          callableStmt =  connection.prepareCall("{call OIC_ENQUEUE_MESSAGE_PRC(?,?,?,?,?,?,?)}");
          callableStmt.setString(1, queueName);
           // Payload, correlation, priority and expiration come from the message; parameters 6 and
           // 7 return the new id and the error code.
           callableStmt.setBlob(2, new ByteArrayInputStream(mesg.getPayload()));
           callableStmt.setString(3, mesg.getMessageProperties().getCorrelation());
           callableStmt.setInt(4,mesg.getMessageProperties().getPriority());
           callableStmt.setInt(5, mesg.getMessageProperties().getExpiration());
           callableStmt.registerOutParameter(6, Types.BINARY);
           callableStmt.registerOutParameter(7, Types.INTEGER);
           callableStmt.execute();

           // The error code is checked before the id is read, so a failed enqueue never reaches
           // the hex conversion.
           int errCode  = callableStmt.getInt(7);

           if (errCode != 0)
           {
             throw new SQLException("Enqueue Failure. SQL error code" + errCode, null, errCode);
           }
           byte[] msgIDBytes = callableStmt.getBytes(6);
           msgID = AQUtils.byteBufferToHexString(msgIDBytes);

        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
          throw new CpiAQConnectionException(e);

        } finally {
            if (callableStmt != null) {
              try {
                callableStmt.close();
              } catch (Exception e) {
              }
            }
        }

         commit();

         if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE,
                       "Took {0} ms to perform an enqueue operation on connection {1} ",
                       new Object[] { System.currentTimeMillis() -
                                      startTime, this });
         }

         return  msgID;
    } else {
        throw new CpiAQConnectionException("Connection is unusable");
    }
  }

    /**
     * Both overrides delegate directly, so update errors are logged rather than thrown, as in
     * AQConnection.
     */
    @Override
    public void updateDatabase(String sql) throws SQLException {
        super.updateDatabase(sql);
    }

    @Override
    public ResultSet queryDatabase(String sql) throws SQLException {
        return super.queryDatabase(sql);
    }


}
