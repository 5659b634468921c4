/* Stand-in for the Oracle JDBC driver's connection interface (oracle.jdbc.OracleConnection), written from this
   project's callers: a plain JDBC connection plus Advanced Queuing enqueue/dequeue. */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.aq.AQDequeueOptions;
import oracle.jdbc.aq.AQEnqueueOptions;
import oracle.jdbc.aq.AQMessage;

public interface OracleConnection extends Connection {

    void enqueue(String queueName, AQEnqueueOptions options, AQMessage message) throws SQLException;

    /** Returns null when no message arrives within the options' wait time. */
    AQMessage dequeue(String queueName, AQDequeueOptions options, String typeName) throws SQLException;
}
