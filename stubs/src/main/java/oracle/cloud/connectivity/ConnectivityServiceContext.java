/* Stand-in for the OIC connectivity SDK's service context (oracle.cloud.connectivity.ConnectivityServiceContext), written from this project's callers. */
package oracle.cloud.connectivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;

/**
 * Holds free-form context objects. In this stand-in every DAO factory is in-memory and shares one JVM-wide
 * store, so the tenant, user and DAO factory given here do not change what the services see.
 */
public class ConnectivityServiceContext {

    private final Map<String, Object> contextObjects = new ConcurrentHashMap<>();

    public ConnectivityServiceContext() {
    }

    public ConnectivityServiceContext(String tenant, String user, CloudConnectivityDAOFactory daoFactory) {
    }

    public void setContextObject(String key, Object value) {
        if (value == null) {
            contextObjects.remove(key);
        } else {
            contextObjects.put(key, value);
        }
    }
}
