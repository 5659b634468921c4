/*
 * Answers monitoring queries for one agent instance or one agent group, reading collected metrics
 * through the inherited provider methods. For connectivity agent groups, cached metrics are
 * returned only when the instance is HA-monitored. Otherwise the result is rebuilt as INACTIVE,
 * and for groups that are not HA-aware a live health check on a CpiSaasAgent may raise it to
 * ACTIVE. Other groups get their cached metrics or an empty status object. Group status comes from
 * the shared group-status map and defaults to INACTIVE.
 */
package oracle.cloud.cpi.agent.monitor.api;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.services.util.AgentUtil;
import oracle.cloud.cpi.agent.CpiSaasAgent;
import oracle.cloud.cpi.agent.CpiSaasAgentFactory;
import oracle.cloud.cpi.agent.monitor.impl.AbstractAgentStatusProvider;
import oracle.cloud.cpi.agent.monitor.impl.AgentStatusDataObject;
import oracle.cloud.cpi.agent.monitor.util.CpiMonitoringUtils;

/**
 * Agent Monitoring Status Provider.
 * This class provides consolidated Agent metrics for agent group monitoring.
 */

public class AgentStatusProvider extends AbstractAgentStatusProvider {

    public static String EXECUTION_AGENT_GROUP = "EXECUTION_AGENT_GROUP";
    private static final Logger LOGGER = Logger
            .getLogger(AgentStatusProvider.class.getName());

    /**
     * This will fetch Agent based metrics.
     *
     * @param params request parameters holding agentGroupId, agentInstanceId and agentHealthCheckTimeout
     * @return the agent's status as a map
     */
    public Map<String, String> getMonitoringMetricsByAgent(Map params) {
        AgentStatusDataObject asdo = null;
        String agentGroupID = (String) params.get("agentGroupId");
        String agentInstanceID = (String) params.get("agentInstanceId");
        // Stays 0 when the timeout parameter is missing or not a number, because Integer.parseInt
        // throws NumberFormatException in both cases; 0 makes the inherited age check use its
        // 45-second default.
        int agentHealthTimeout = 0;
        try {
            agentHealthTimeout = Integer.parseInt((String)params.get("agentHealthCheckTimeout"));
        } catch (NumberFormatException nfe) {}

        // Yields either an empty map or one entry keyed by agentInstanceID.
        Map<String, AgentStatusDataObject> agentMetricsMap = getAgentMetrics(agentGroupID, agentInstanceID, agentHealthTimeout);

        if (CpiMonitoringUtils.isConnectivityAgent(agentGroupID)) {
            if(agentMetricsMap.containsKey(agentInstanceID)) {
                asdo = agentMetricsMap.get(agentInstanceID);
                // Boolean.parseBoolean returns false for null or any text other than "true", so
                // only an explicit HA flag lets cached metrics through; otherwise they are
                // discarded and a fresh object is built below.
                if(Boolean.parseBoolean(asdo.getIsHAMonitoring()) == true) {
                    return asdo.asMap();
                }
            }
            asdo = new AgentStatusDataObject();
            asdo.setCpiAgentInstanceId(agentInstanceID);
            asdo.setCpiAgentGroupId(agentGroupID);
            if(AgentUtil.isHAAwareAgentGroup(agentGroupID)) { //Check for HA-Enabled Agent Group
                asdo.setCpiAgentHealthStatus("INACTIVE");
            } else {
                //Run the Health Check for non-HA-Enabled Agent Groups
                LOGGER.log(Level.SEVERE, "Returning monitoring status for {0}:{1} after running HealthCheck command", new Object[]{agentGroupID,agentInstanceID});
                // INACTIVE is preset so that a health check returning anything other than
                // Properties leaves the agent inactive.
                asdo.setCpiAgentHealthStatus("INACTIVE");
                Object healthCheckResult = null;
                try {
                    CpiSaasAgentFactory cpiSaasAgentFactory = CpiSaasAgentFactory.getInstance();
                    CpiSaasAgent cpiSaasAgent = cpiSaasAgentFactory.createCpiSaasAgent(agentGroupID);
                    Properties properties = new Properties();
                    properties.put("AGENT_INSTANCE_ID", agentInstanceID);
                    healthCheckResult = cpiSaasAgent.healthCheck(properties);
                    if (healthCheckResult instanceof Properties) {
                        // A missing HEALTH_CHECK key makes get return null and the equals call
                        // throw, which the catch below turns into INACTIVE; the comparison is
                        // case-sensitive.
                        if (((Properties) healthCheckResult).get("HEALTH_CHECK").equals("ACTIVE")) {
                            asdo.setCpiAgentHealthStatus("ACTIVE");
                        } else {
                            asdo.setCpiAgentHealthStatus("INACTIVE");
                        }
                    }
                }
                catch (Exception e) {
                    asdo.setCpiAgentHealthStatus("INACTIVE");
                }
            }
        } else {
            // For non-connectivity groups, an instance with no collected metrics gets an empty
            // status object rather than null.
            if(agentMetricsMap.containsKey(agentInstanceID)) {
                asdo = agentMetricsMap.get(agentInstanceID);
            } else {
                asdo = new AgentStatusDataObject();
            }
        }
        return asdo.asMap();
    }

    /**
     * This will fetch the current status of an Agent Group.
     * @param agentGroupID Agent Group Name
     * @return the group's status, INACTIVE if unknown
     */
    public String getMonitoringMetricsByAgentDefinition(String agentGroupID){
        // A null map and an unknown group both yield INACTIVE.
        Map<String, String> agentMetricsMap = super.getAgentDefinitionMetrics();
        String agentGroupStatus = null;
        if(agentMetricsMap != null &&  agentMetricsMap.containsKey(agentGroupID)) {
            agentGroupStatus = agentMetricsMap.get(agentGroupID);
        }
        else {
            agentGroupStatus = "INACTIVE";
        }
        return agentGroupStatus;
    }



}
