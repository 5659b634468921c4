/*
 * Lazily builds one JAX-RS client per wrapper and caches it until close; the next getClient after
 * that builds a new one. Credentials must be set before the first getClient call, because they are
 * read only while the client is being built.
 */
package oracle.cloud.cpi.agent.transport.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.HttpHeaders;

import oracle.cloud.cpi.agent.common.CpiConstants;
import oracle.cloud.cpi.agent.util.CpiUtils;

/**
 * Builds the JAX-RS client the agent uses to call OIC: connect and read timeouts, optional basic authentication,
 * and no host name verification when the setting disableHostNameVerification is true.
 */
public class AgentJerseyClientWrapper {

    private String username;
    private String password;
    private Client client;

    public void setUsernamePassword(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public synchronized Client getClient() {
        if (client == null) {
            ClientBuilder builder = ClientBuilder.newBuilder()
                .connectTimeout(Long.getLong(CpiConstants.CPI_AGENT_CONNECT_TIMEOUT_SYS_PROP,
                                             CpiConstants.JERSEY_CONNECT_TIMEOUT), TimeUnit.MILLISECONDS)
                .readTimeout(Long.getLong(CpiConstants.CPI_AGENT_READ_TIMEOUT_SYS_PROP,
                                          CpiConstants.JERSEY_READ_TIMEOUT), TimeUnit.MILLISECONDS);
            // parseBoolean treats a missing setting, or any text other than true in any case, as
            // false, so host name verification stays on by default.
            if (Boolean.parseBoolean(
                    CpiUtils.getConfigurationProperty(CpiConstants.CPI_AGENT_DISABLE_HOST_NAME_VERIFICATION))) {
                builder.hostnameVerifier((host, session) -> true);
            }
            client = builder.build();
            if (username != null) {
                // The header value is encoded once, when the client is built, so a later
                // setUsernamePassword has no effect until close discards this client. Example:
                // user a with password b encodes "a:b" as YTpi.
                String basic = Base64.getEncoder()
                    .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
                client.register((javax.ws.rs.client.ClientRequestFilter) request ->
                    request.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, "Basic " + basic));
            }
        }
        return client;
    }

    public synchronized void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
