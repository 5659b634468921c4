/* Stand-in for the OIC connectivity SDK's connection instance (oracle.cloud.connectivity.ApplicationInstance), written from this project's callers. */
package oracle.cloud.connectivity;

import java.util.ArrayList;
import java.util.List;

public class ApplicationInstance {

    private String applicationTypeRef;
    private List<NVPair> connectionProperty = new ArrayList<>();

    /** The application type (adapter plugin id) this connection belongs to. */
    public String getApplicationTypeRef() {
        return applicationTypeRef;
    }

    public void setApplicationTypeRef(String applicationTypeRef) {
        this.applicationTypeRef = applicationTypeRef;
    }

    public List<NVPair> getConnectionProperty() {
        return connectionProperty;
    }

    public void setConnectionProperty(List<NVPair> connectionProperty) {
        this.connectionProperty = connectionProperty == null ? new ArrayList<>() : connectionProperty;
    }
}
