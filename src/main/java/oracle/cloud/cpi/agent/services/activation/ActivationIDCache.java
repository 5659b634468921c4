/*
 * Process-wide map from a group, flow and endpoint triple to its activation ID, held in a single
 * enum constant backed by a ConcurrentHashMap. Lookups go both ways: forward by building a key,
 * reverse by scanning every entry.
 */
package oracle.cloud.cpi.agent.services.activation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum ActivationIDCache
{
  INSTANCE;

  private Map<FlowMetaDataKey, String> endpointActivationMap = new ConcurrentHashMap<FlowMetaDataKey, String>();

  public String getActivationID(String groupName, String flowName, String endpoint)
  {
    FlowMetaDataKey key = new FlowMetaDataKey(groupName, flowName, endpoint);
    return  endpointActivationMap.get(key);
  }

  public void saveActivationID(String groupName, String flowName, String endpoint, String activationID)
  {
    FlowMetaDataKey key = new FlowMetaDataKey(groupName, flowName, endpoint);
    // A later save for the same triple replaces the earlier ID.
    endpointActivationMap.put(key, activationID);
  }

  public FlowMetaDataKey getFlowDetails(String activationID)
  {
    // Linear scan that ignores case; if several triples share an ID, whichever the iteration
    // reaches first is returned, and a null activationID matches nothing, giving null.
    for (FlowMetaDataKey key: endpointActivationMap.keySet()) {
      if (endpointActivationMap.get(key).equalsIgnoreCase(activationID))
      {
        // found the FlowMetaDataKey 
        return key;
      }
    }
    return null;
  }
}
