/* Stand-in for the OIC server's agent monitoring REST resource, written from the agent's heartbeat sender
   (MonitoringMessageSenderUtils) and the cloud-side monitoring (monitor/api, monitor/inmemory): "heartbeat" takes the
   agent's compressed status, keeps and logs the last heartbeats of each agent and hands them to the in-memory
   monitoring (AgentStatusUpdater), as the OIC server does; "status" answers AgentStatusProvider's status of an agent
   (query parameters agentGroupId, agentInstanceId, agentHealthCheckTimeout in seconds) as JSON. */
package stubs.oic;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import oracle.cloud.cpi.agent.monitor.api.AgentStatusFactory;
import oracle.cloud.cpi.agent.monitor.message.AgentPropertiesData;
import oracle.cloud.cpi.common.util.CompressionUtil;

public final class MonitoringResource {

    private static final Logger LOGGER = Logger.getLogger(MonitoringResource.class.getName());
    private static final int KEPT = 10;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, Deque<String>> HEARTBEATS = new ConcurrentHashMap<>();

    private MonitoringResource() {
    }

    /**
     * @return the last heartbeats (JSON) of an agent, newest first
     */
    public static List<String> lastHeartbeats(String agentGroupId, String agentInstanceId) {
        return new ArrayList<>(HEARTBEATS.getOrDefault(agentGroupId + "/" + agentInstanceId, new ConcurrentLinkedDeque<>()));
    }

    /**
     * @param resource heartbeat or status
     */
    static void handle(HttpExchange exchange, String resource) throws Exception {
        if (resource.equals("heartbeat")) {
            byte[] json = CompressionUtil.uncompress(OicServer.read(exchange));
            AgentPropertiesData data = MAPPER.readValue(json, AgentPropertiesData.class);
            Deque<String> kept = HEARTBEATS.computeIfAbsent(data.getAgentGroupId() + "/" + data.getAgentInstanceId(),
                                                            key -> new ConcurrentLinkedDeque<>());
            String text = new String(json, StandardCharsets.UTF_8);
            kept.push(text);
            if (kept.size() > KEPT) {
                kept.pollLast();
            }
            LOGGER.log(Level.INFO, "Heartbeat {0}", text);
            AgentStatusFactory.getInstance().createAgentStatusUpdater().updateAgentStatus(data);
            OicServer.reply(exchange, 200, "");
        } else {
            Map<String, String> params = new HashMap<>();
            for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] pair = param.split("=", 2);
                params.put(pair[0], URLDecoder.decode(pair.length > 1 ? pair[1] : "", "UTF-8"));
            }
            OicServer.reply(exchange, 200, MAPPER.writeValueAsString(
                AgentStatusFactory.getInstance().createAgentStatusProvider().getMonitoringMetricsByAgent(params)));
        }
    }
}
