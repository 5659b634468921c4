/*
 * Runs a local HTTP server that echoes back the request's Authorization header, then checks that a
 * wrapper with a user name and password sends Basic credentials, while a wrapper without them
 * sends no header.
 */
package oracle.cloud.cpi.agent.transport.util;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.client.Client;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AgentJerseyClientWrapperTest {

    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing header into the text null, which is what the
            // anonymous request expects to get back.
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = auth.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void sendsBasicAuthOnlyWhenCredentialsAreSet() {
        AgentJerseyClientWrapper wrapper = new AgentJerseyClientWrapper();
        wrapper.setUsernamePassword("user", "pass");
        Client client = wrapper.getClient();
        // Basic authentication carries user:pass in Base64 after the word Basic.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes(StandardCharsets.UTF_8)),
                     client.target(url).request().get(String.class));
        wrapper.close();

        AgentJerseyClientWrapper anonymous = new AgentJerseyClientWrapper();
        assertEquals("null", anonymous.getClient().target(url).request().get(String.class));
        anonymous.close();
    }
}
