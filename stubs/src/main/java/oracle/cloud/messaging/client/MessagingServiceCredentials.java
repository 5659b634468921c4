/* Stand-in for the Oracle Messaging Cloud Service client's credentials (oracle.cloud.messaging.client), written from
   this project's callers. */
package oracle.cloud.messaging.client;

public class MessagingServiceCredentials {

    private final String user;
    private final String password;

    public MessagingServiceCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    String getUser() {
        return user;
    }

    String getPassword() {
        return password;
    }
}
