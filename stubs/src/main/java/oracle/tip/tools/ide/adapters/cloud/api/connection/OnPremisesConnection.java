/* Stand-in for the adapter SDK's on-premises connection (oracle.tip.tools.ide.adapters.cloud.api.connection.OnPremisesConnection), written from this project's callers. */
package oracle.tip.tools.ide.adapters.cloud.api.connection;

public interface OnPremisesConnection {

    /** Runs {@code operation} with {@code argument} on the plugin behind this connection and returns its answer. */
    Object remoteCall(String operation, Object argument);
}
