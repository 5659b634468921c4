/* Stand-in for the OIC connectivity SDK's agent instance (oracle.cloud.connectivity.AgentInstance), written from this project's callers. */
package oracle.cloud.connectivity;

import java.util.Date;

public class AgentInstance {

    private AgentInstanceStatus status;
    private Date lastUpdatedDate;

    public AgentInstanceStatus getStatus() {
        return status;
    }

    public void setStatus(AgentInstanceStatus status) {
        this.status = status;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate == null ? null : new Date(lastUpdatedDate.getTime());
    }
}
