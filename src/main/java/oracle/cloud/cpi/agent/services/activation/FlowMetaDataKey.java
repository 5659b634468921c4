/*
 * A value key combining group, flow and endpoint names. It works in hash maps and sets because
 * equals and hashCode cover the same three fields, and Objects makes each field null-tolerant.
 */
package oracle.cloud.cpi.agent.services.activation;

import java.util.Objects;

/**
 * Key of a flow endpoint: agent group, flow and endpoint name.
 */
public class FlowMetaDataKey {

    private final String groupName;
    private final String flowName;
    private final String endpoint;

    public FlowMetaDataKey(String groupName, String flowName, String endpoint) {
        this.groupName = groupName;
        this.flowName = flowName;
        this.endpoint = endpoint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FlowMetaDataKey)) {
            return false;
        }
        FlowMetaDataKey other = (FlowMetaDataKey) o;
        return Objects.equals(groupName, other.groupName) && Objects.equals(flowName, other.flowName)
            && Objects.equals(endpoint, other.endpoint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupName, flowName, endpoint);
    }

    @Override
    public String toString() {
        // Example: group G, flow F and endpoint E print as G/F/E. Names containing '/' can make
        // two different keys print alike, though they still compare unequal.
        return groupName + "/" + flowName + "/" + endpoint;
    }
}
