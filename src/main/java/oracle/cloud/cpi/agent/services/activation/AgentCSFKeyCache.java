/*
 * Process-wide cache of credential maps keyed by the group, flow and endpoint triple, held in one
 * enum constant over a ConcurrentHashMap.
 */
package oracle.cloud.cpi.agent.services.activation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum AgentCSFKeyCache 
{
  
  INSTANCE;
  
    private Map<FlowMetaDataKey, Map> endpointCredMap = new ConcurrentHashMap<FlowMetaDataKey, Map>();
    
    public Map getCredMap(String groupName, String flowName, String endpoint){
        FlowMetaDataKey key = new FlowMetaDataKey(groupName, flowName, endpoint);
        return endpointCredMap.get(key);
    }

    public void addCredMap(String groupName, String flowName, String endpoint, Map credMap){
        FlowMetaDataKey key = new FlowMetaDataKey(groupName, flowName, endpoint);
        // ConcurrentHashMap rejects null values, so a null credMap throws NullPointerException; a
        // repeated triple replaces the earlier map.
        endpointCredMap.put(key, credMap);
    }

    /**
     * Resolves through ActivationIDCache, so a map is found only when the same triple was saved in
     * both caches; otherwise null.
     */
    public Map getCredMap(String activationID){
        // Retrieve flow details using activation ID
        FlowMetaDataKey key = ActivationIDCache.INSTANCE.getFlowDetails(activationID);
        if(key!=null){
           return endpointCredMap.get(key);
        }
        return null;
    }
}
