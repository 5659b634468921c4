/* Stand-in for the OIC connectivity SDK's discovery service (oracle.cloud.connectivity.services.DiscoveryService), written from this project's callers. */
package oracle.cloud.connectivity.services;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.cloud.connectivity.NVPair;
import oracle.tip.tools.ide.adapters.cloud.api.connection.OnPremisesConnection;

/**
 * Connection to one registered plugin. Its remote call has no adapter behind it: it answers with what reached
 * it (operation, plugin id, connection properties and argument, passwords left out).
 */
public class DiscoveryService {

    private final String pluginId;
    private final Map<String, String> connectionProperties = new TreeMap<>();

    DiscoveryService(String pluginId, List<NVPair> properties) {
        this.pluginId = pluginId;
        for (NVPair pair : properties) {
            if (pair.getName() != null && !isPassword(pair.getName())) {
                connectionProperties.put(pair.getName(), pair.getValue());
            }
        }
    }

    public OnPremisesConnection getConnection() {
        return new Connection();
    }

    private static boolean isPassword(Object key) {
        return String.valueOf(key).equalsIgnoreCase("password");
    }

    private static Object withoutPasswords(Object argument) {
        if (!(argument instanceof Map)) {
            return argument;
        }
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) argument).entrySet()) {
            if (!isPassword(entry.getKey())) {
                copy.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return copy;
    }

    private class Connection implements OnPremisesConnection {

        @Override
        public Object remoteCall(String operation, Object argument) {
            return operation + " of " + pluginId + " with " + connectionProperties
                    + " and argument " + withoutPasswords(argument);
        }

        @Override
        public String toString() {
            return "OnPremisesConnection[" + pluginId + "]";
        }
    }
}
