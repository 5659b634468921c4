/* Stand-in for the Oracle Messaging Cloud Service client (oracle.cloud.messaging.client), written from this project's
   callers: it hands JMS on to an ActiveMQ broker. */
package oracle.cloud.messaging.client;

import java.io.IOException;
import java.net.URI;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.DefaultTransportListener;
import org.apache.activemq.transport.Transport;

public class MessagingServiceFactory {

    private static final MessagingServiceFactory INSTANCE = new MessagingServiceFactory();

    public static MessagingServiceFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return the messaging service at the namespace's host and port, reached as an ActiveMQ broker over TCP. A
     *         connection whose service goes away is closed, so that it then answers javax.jms.IllegalStateException,
     *         as its callers' recovery expects of a dead connection (not ActiveMQ's ConnectionFailedException).
     */
    public MessagingService getMessagingService(MessagingServiceNamespace namespace,
                                                MessagingServiceCredentials credentials) {
        URI uri = URI.create(namespace.getBaseUrl());
        String brokerUrl = "tcp://" + uri.getHost() + ":" + uri.getPort();
        return new MessagingService(new ActiveMQConnectionFactory(credentials.getUser(), credentials.getPassword(),
                                                                  brokerUrl) {
            @Override
            protected ActiveMQConnection createActiveMQConnection(Transport transport, JMSStatsImpl stats)
                throws Exception {
                ActiveMQConnection connection = super.createActiveMQConnection(transport, stats);
                connection.addTransportListener(new DefaultTransportListener() {
                    @Override
                    public void onException(IOException error) {
                        new Thread(() -> {
                            try {
                                connection.close();
                            } catch (JMSException e) {
                                // already unusable
                            }
                        }).start();
                    }
                });
                return connection;
            }
        });
    }
}
