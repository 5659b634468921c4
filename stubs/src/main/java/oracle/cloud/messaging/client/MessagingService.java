/* Stand-in for the Oracle Messaging Cloud Service client's service handle (oracle.cloud.messaging.client), written
   from this project's callers. */
package oracle.cloud.messaging.client;

import javax.jms.ConnectionFactory;

public class MessagingService {

    private final ConnectionFactory connectionFactory;

    MessagingService(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }
}
