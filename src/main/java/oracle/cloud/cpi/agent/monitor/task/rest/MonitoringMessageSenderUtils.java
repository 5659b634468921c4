/*
 * Posts the heartbeat status to the heartbeat endpoint through one lazily built HTTP client shared
 * by all calls, with namespace and agent instance id sent as headers. The client persists between
 * sends until closeJerseyClientEx discards it; the next send then builds a fresh client with the
 * credentials current at that time. Both public methods are synchronized on the class, so a close
 * cannot run in the middle of a send.
 */
package oracle.cloud.cpi.agent.monitor.task.rest;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import oracle.cloud.cpi.agent.transport.util.AgentJerseyClientWrapper;
import oracle.cloud.cpi.agent.util.CpiUtils;

/**
 * Sends the agent's heartbeat to OIC over REST.
 */
public final class MonitoringMessageSenderUtils {

    private static final Logger LOGGER = Logger.getLogger(MonitoringMessageSenderUtils.class.getName());

    private static AgentJerseyClientWrapper clientWrapper;

    private MonitoringMessageSenderUtils() {
    }

    /**
     * Posts the heartbeat, the compressed status carried one byte per char (ISO-8859-1).
     *
     * @throws Exception whose message is the HTTP status code when OIC does not answer 200
     */
    public static synchronized void sendAgentMonitoringMessage(String agentStatus) throws Exception {
        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so a string that carries
        // binary data one byte per char is sent unchanged. Chars above 255 would be replaced by
        // '?'.
        Response response = getClientWrapper().getClient()
            .target(CpiUtils.getAgentRestBaseURI() + "/monitoring/heartbeat")
            .request()
            .header("namespace", CpiUtils.getNamespace())
            .header("agentInstanceId", CpiUtils.getAgentInstanceId())
            .post(Entity.entity(agentStatus.getBytes(StandardCharsets.ISO_8859_1), MediaType.APPLICATION_OCTET_STREAM));
        int status = response.getStatus();
        // The response is closed before the status check, so the connection is released even when
        // the method then throws.
        response.close();
        if (status != Response.Status.OK.getStatusCode()) {
            throw new Exception(String.valueOf(status));
        }
        LOGGER.log(Level.FINE, "Heartbeat sent.");
    }

    public static synchronized void closeJerseyClientEx() {
        if (clientWrapper != null) {
            clientWrapper.close();
            clientWrapper = null;
        }
    }

    private static AgentJerseyClientWrapper getClientWrapper() {
        if (clientWrapper == null) {
            clientWrapper = CpiUtils.createClientWrapper(CpiUtils.getAgentAppIdCredentials());
        }
        return clientWrapper;
    }
}
