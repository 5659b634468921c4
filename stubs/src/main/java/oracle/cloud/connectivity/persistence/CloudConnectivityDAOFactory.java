/* Stand-in for the OIC connectivity SDK's DAO factory choice (oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory), written from this project's callers. */
package oracle.cloud.connectivity.persistence;

/** Both factories are in-memory here and share the same JVM-wide stores. */
public enum CloudConnectivityDAOFactory {
    DEFAULT_IN_MEMORY_FACTORY, DEFAULT_FACTORY
}
