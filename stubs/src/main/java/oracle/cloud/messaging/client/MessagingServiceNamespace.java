/* Stand-in for the Oracle Messaging Cloud Service client's namespace (oracle.cloud.messaging.client), written from
   this project's callers: the service's base URL. */
package oracle.cloud.messaging.client;

public class MessagingServiceNamespace {

    private final String baseUrl;

    public MessagingServiceNamespace(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    String getBaseUrl() {
        return baseUrl;
    }
}
