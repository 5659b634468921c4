/* Stand-in for the OIC server (the cloud host the agent talks to), written from this project's callers: HTTP on
   127.0.0.1 serving the REST calls the agent makes (the AQ bridge between the agent's REST polling and the AQ queues
   of the database, the instance checks of the start, the version an upgraded instance reports, kept and logged),
   checking the agent's credentials against its own settings, and hosting the cloud-side SaaS agent of each agent
   group that talks to it, as the OIC server does; it serves the activation repository to the agent's sync
   (ArtifactsResource) and runs an integration behind every inbound endpoint (IntegrationListener). It starts the
   messaging service of the OMCS transport (MessagingBroker).
   Settings (system properties): oic.stub.port (7001), oic.stub.user (oicuser), oic.stub.password (welcome1),
   oic.stub.home (target/oic-stub, the database and received files). */
package stubs.oic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oracle.cloud.cpi.agent.CpiAgentLifecycle;
import oracle.cloud.cpi.agent.CpiSaasAgentFactory;
import oracle.cloud.cpi.agent.transport.AQChannel;
import oracle.cloud.cpi.agent.transport.aq.PoolAQConnectionFactoryFactory;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.tip.adapter.fw.common.CloudRedirectionCalloutFactory;

import stubs.jndi.StubInitialContextFactory;

public class OicServer {

    private static final Logger LOGGER = Logger.getLogger(OicServer.class.getName());
    private static final String BASE = "/ccapi/agent/v1/";
    private static final int SYNC_RESPONSE_WAIT = 120;

    private final HttpServer http;
    private final String credentials;
    private final Map<String, AQChannel> channels = new ConcurrentHashMap<>();
    private final Map<String, Long> lastPolls = new ConcurrentHashMap<>();
    private final Map<String, String> instanceVersions = new ConcurrentHashMap<>();
    private final Set<String> hosted = ConcurrentHashMap.newKeySet();

    public OicServer(int port, String user, String password) throws IOException {
        this.credentials = user + ":" + password;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext(BASE, this::handle);
        CloudRedirectionCalloutFactory.INSTANCE.setDefaultListener(new IntegrationListener());
    }

    public static void main(String[] args) throws Exception {
        OicServer server = new OicServer(Integer.getInteger("oic.stub.port", 7001),
                                         System.getProperty("oic.stub.user", "oicuser"),
                                         System.getProperty("oic.stub.password", "welcome1"));
        server.start();
        System.out.println("OIC stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    /** Opens the database first, so that this process keeps it open and serves it to the others. */
    public void start() throws Exception {
        MessagingBroker.start();
        StubInitialContextFactory.dataSource().getConnection().close();
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        try {
            String[] parts = path.split("/");
            if (!authorized(exchange)) {
                reply(exchange, 401, "Invalid credentials");
                return;
            }
            // a poll counts when it arrives, also while the first one waits for the agent group to be hosted
            String instance = header(exchange, "agentInstanceId");
            if (path.equals("aq/dequeue") && instance != null) {
                lastPolls.put(header(exchange, "namespace") + "/" + instance, System.currentTimeMillis());
            }
            host(header(exchange, "namespace"));
            if (path.equals("aq/dequeue")) {
                dequeue(exchange);
            } else if (path.equals("aq/enqueue")) {
                enqueue(exchange);
            } else if (path.equals("aq/requestResponse")) {
                requestResponse(exchange);
            } else if (path.equals("monitoring/logs/upload") || path.equals("token") || path.equals("version")) {
                AgentServicesResource.handle(exchange, path);
            } else if (parts[0].equals("artifacts")) {
                ArtifactsResource.handle(exchange, parts);
            } else if (path.equals("monitoring/heartbeat") || path.equals("monitoring/status")) {
                MonitoringResource.handle(exchange, parts[1]);
            } else if (parts.length == 5 && parts[0].equals("agentgroups") && parts[4].equals("lastPoll")) {
                reply(exchange, 200, String.valueOf(lastPolls.getOrDefault(parts[1] + "/" + parts[3], 0L)));
            } else if (parts.length == 5 && parts[0].equals("agentgroups") && parts[4].equals("version")) {
                String version = new String(read(exchange), StandardCharsets.UTF_8);
                instanceVersions.put(parts[1] + "/" + parts[3], version);
                LOGGER.log(Level.INFO, "Agent instance {0} of {1} runs version {2}",
                           new Object[] { parts[3], parts[1], version });
                reply(exchange, 200, "");
            } else {
                reply(exchange, 404, "No resource " + path);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Request " + path + " failed", e);
            reply(exchange, 500, String.valueOf(e));
        }
    }

    /** Agent-Token (AQ bridge) or basic authorization, both "user:password" in Base64. */
    private boolean authorized(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("Agent-Token");
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null && basic != null && basic.startsWith("Basic ")) {
            token = basic.substring(6);
        }
        try {
            return token != null && credentials.equals(new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Long poll: answers the first message of the queue within waitInterval ms, or an empty body. */
    private void dequeue(HttpExchange exchange) throws Exception {
        String namespace = header(exchange, "namespace");
        String waitInterval = header(exchange, "waitInterval");
        long deadline = System.currentTimeMillis() + (waitInterval == null ? 0 : Long.parseLong(waitInterval));
        AQChannel channel = channel(namespace);
        CpiMessage message;
        while ((message = channel.receive(header(exchange, "queueName"), 0)) == null
            && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        reply(exchange, 200, message == null ? new byte[0] : AbstractCpiMessage.serialize(message));
    }

    /** A response of the agent: onto its queue, correlated with the request it answers. */
    private void enqueue(HttpExchange exchange) throws Exception {
        byte[] bytes = CpiUtils.uncompress(read(exchange), true);
        channel(header(exchange, "namespace")).send(bytes, AbstractCpiMessage.load(bytes), header(exchange, "queueName"));
        reply(exchange, 200, "");
    }

    /** A ground to cloud request of the agent: onto the request queue, then the cloud side's answer. */
    private void requestResponse(HttpExchange exchange) throws Exception {
        byte[] bytes = CpiUtils.uncompress(read(exchange), true);
        CpiMessage response = channel(header(exchange, "namespace")).syncSend(header(exchange, "GROUND_RUNTIME_REQ_Q"),
            header(exchange, "GROUND_RUNTIME_RES_Q"), AbstractCpiMessage.load(bytes), bytes, SYNC_RESPONSE_WAIT);
        reply(exchange, 200, AbstractCpiMessage.serialize(response));
    }

    /** The first request of an agent group starts the group's SaaS agent, on the group's transport. */
    private void host(String namespace) {
        if (namespace != null && hosted.add(namespace)) {
            ((CpiAgentLifecycle) CpiSaasAgentFactory.getInstance().createCpiSaasAgent(namespace)).start();
            LOGGER.log(Level.INFO, "Hosting the SaaS agent of agent group {0}", namespace);
        }
    }

    private AQChannel channel(String namespace) {
        return channels.computeIfAbsent(namespace, ns -> new AQChannel(
            PoolAQConnectionFactoryFactory.INSTANCE.createAQConnectionFactoryForCloud(true), ns));
    }

    static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    static byte[] read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
