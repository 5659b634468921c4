/*
 * Wraps a replaceable map of agent properties, from which the repository service reads the group,
 * composite and endpoint names by key.
 */
package oracle.cloud.cpi.agent.services.repository;

import java.util.HashMap;
import java.util.Map;

public class AgentArtifactsContext
{
    private Map agentProps = new HashMap();
    public AgentArtifactsContext()
    {
    }
    
    public Map getAgentProps() {
        return agentProps;
    }

    public void setAgentProps(Map agentProps) {
        this.agentProps = agentProps;
    }
}
