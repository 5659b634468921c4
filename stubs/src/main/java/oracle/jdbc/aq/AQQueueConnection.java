/* Stand-in for the Oracle JDBC driver's Advanced Queuing on a database connection: turns a plain JDBC connection
   (H2) into an oracle.jdbc.OracleConnection whose queues are rows of the table AQ_MESSAGE (see queue-table.sql).
   Written from this project's callers. */
package oracle.jdbc.aq;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

import oracle.jdbc.OracleConnection;

public final class AQQueueConnection implements InvocationHandler {

    private static final long POLL_MILLIS = 100;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Connection connection;

    private AQQueueConnection(Connection connection) {
        this.connection = connection;
    }

    /** Wraps a connection to a database holding the table AQ_MESSAGE; the connection must be in auto-commit. */
    public static OracleConnection wrap(Connection connection) {
        return (OracleConnection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
                new Class<?>[] { OracleConnection.class }, new AQQueueConnection(connection));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (method.getDeclaringClass() == OracleConnection.class) {
            if (name.equals("enqueue")) {
                enqueue((String) args[0], (AQEnqueueOptions) args[1], (AQMessage) args[2]);
                return null;
            }
            // Any method that OracleConnection itself declares, other than enqueue, is handled as
            // a dequeue here; the driver's OracleConnection has many more methods.
            return dequeue((String) args[0], (AQDequeueOptions) args[1], (String) args[2]);
        }
        if ((name.equals("unwrap") || name.equals("isWrapperFor")) && ((Class<?>) args[0]).isInstance(proxy)) {
            return name.equals("unwrap") ? proxy : Boolean.TRUE;
        }
        if (name.equals("equals")) {
            return proxy == args[0];
        }
        try {
            return method.invoke(connection, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private void enqueue(String queueName, AQEnqueueOptions options, AQMessage message) throws SQLException {
        AQMessageProperties properties = message.getMessageProperties();
        byte[] id = new byte[16];
        RANDOM.nextBytes(id);
        long now = System.currentTimeMillis();
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO AQ_MESSAGE (QUEUE_NAME, MSG_ID,"
                + " CORRELATION, PRIORITY, ENQUEUE_TIME, EXPIRATION, EXPIRES_AT, EXCEPTION_QUEUE, PAYLOAD)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            insert.setString(1, upper(queueName));
            insert.setBytes(2, id);
            insert.setString(3, properties.correlation);
            insert.setInt(4, properties.priority);
            insert.setTimestamp(5, new Timestamp(now));
            insert.setInt(6, properties.expiration);
            insert.setTimestamp(7, properties.expiration > 0 ? new Timestamp(now + properties.expiration * 1000L) : null);
            insert.setString(8, upper(properties.exceptionQueue));
            insert.setBytes(9, message.getPayload());
            insert.executeUpdate();
        }
        if (options.retrieveMessageId) {
            message.setMessageId(id);
        }
    }

    private AQMessage dequeue(String queueName, AQDequeueOptions options, String typeName) throws SQLException {
        // The driver's dequeue also accepts object type names and not only RAW; this class throws
        // for them.
        if (!"RAW".equalsIgnoreCase(typeName)) {
            throw new SQLException("Only RAW queues are supported, not " + typeName);
        }
        long deadline = System.currentTimeMillis() + options.wait * 1000L;
        while (true) {
            AQMessage message = takeFirst(upper(queueName), options);
            if (message != null || options.wait == 0 || (options.wait > 0 && System.currentTimeMillis() >= deadline)) {
                return message;
            }
            try {
                // Checks the table again every 100 ms until a message comes or the wait ends; the
                // driver instead waits inside the database.
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /** Removes and returns the first deliverable message, or null; a row another session took first is skipped. */
    private AQMessage takeFirst(String queueName, AQDequeueOptions options) throws SQLException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        moveExpired(queueName, now);
        String correlation = options.getCorrelation();
        try (PreparedStatement select = connection.prepareStatement("SELECT SEQ, MSG_ID, CORRELATION, PRIORITY,"
                + " ENQUEUE_TIME, EXPIRATION, EXCEPTION_QUEUE, PAYLOAD FROM AQ_MESSAGE WHERE QUEUE_NAME = ?"
                + " AND (EXPIRES_AT IS NULL OR EXPIRES_AT > ?)" + (correlation != null ? " AND CORRELATION = ?" : "")
                + " ORDER BY PRIORITY, SEQ");
             PreparedStatement delete = connection.prepareStatement("DELETE FROM AQ_MESSAGE WHERE SEQ = ?")) {
            select.setString(1, queueName);
            select.setTimestamp(2, now);
            if (correlation != null) {
                select.setString(3, correlation);
            }
            try (ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    AQMessageProperties properties = new AQMessageProperties();
                    properties.correlation = rs.getString("CORRELATION");
                    properties.priority = rs.getInt("PRIORITY");
                    properties.enqueueTime = rs.getTimestamp("ENQUEUE_TIME");
                    properties.expiration = rs.getInt("EXPIRATION");
                    properties.exceptionQueue = rs.getString("EXCEPTION_QUEUE");
                    AQMessage message = new AQMessage(properties);
                    message.setPayload(rs.getBytes("PAYLOAD"));
                    if (options.retrieveMessageId) {
                        message.setMessageId(rs.getBytes("MSG_ID"));
                    }
                    delete.setLong(1, rs.getLong("SEQ"));
                    if (delete.executeUpdate() == 1) {
                        return message;
                    }
                }
            }
        }
        return null;
    }

    /** Expired messages go to their exception queue (never expiring there), or are dropped when they have none. */
    private void moveExpired(String queueName, Timestamp now) throws SQLException {
        // With no exception queue set, Oracle AQ moves expired messages to the default exception
        // queue of the queue table; here they are deleted.
        try (PreparedStatement move = connection.prepareStatement("UPDATE AQ_MESSAGE SET QUEUE_NAME = EXCEPTION_QUEUE,"
                + " EXCEPTION_QUEUE = NULL, EXPIRES_AT = NULL WHERE QUEUE_NAME = ? AND EXPIRES_AT <= ?"
                + " AND EXCEPTION_QUEUE IS NOT NULL");
             PreparedStatement drop = connection.prepareStatement(
                "DELETE FROM AQ_MESSAGE WHERE QUEUE_NAME = ? AND EXPIRES_AT <= ?")) {
            for (PreparedStatement statement : new PreparedStatement[] { move, drop }) {
                statement.setString(1, queueName);
                statement.setTimestamp(2, now);
                statement.executeUpdate();
            }
        }
    }

    /* Oracle queue names are not case sensitive. */
    private static String upper(String name) {
        return name == null ? null : name.toUpperCase(Locale.ROOT);
    }
}
