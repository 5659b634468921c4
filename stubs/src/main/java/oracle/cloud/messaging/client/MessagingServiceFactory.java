/* Stand-in for the Oracle Messaging Cloud Service client (oracle.cloud.messaging.client), written from this project's
   callers: it hands JMS on to an ActiveMQ broker. */
package oracle.cloud.messaging.client;

import java.net.URI;

import org.apache.activemq.ActiveMQConnectionFactory;

public class MessagingServiceFactory {

    private static final MessagingServiceFactory INSTANCE = new MessagingServiceFactory();

    public static MessagingServiceFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return the messaging service at the namespace's host and port, reached as an ActiveMQ broker over TCP
     */
    public MessagingService getMessagingService(MessagingServiceNamespace namespace,
                                                MessagingServiceCredentials credentials) {
        URI uri = URI.create(namespace.getBaseUrl());
        String brokerUrl = "tcp://" + uri.getHost() + ":" + uri.getPort();
        return new MessagingService(new ActiveMQConnectionFactory(credentials.getUser(), credentials.getPassword(),
                                                                  brokerUrl));
    }
}
