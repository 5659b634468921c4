/* Stand-in for the adapter-config element of a .jca file (oracle.integration.platform.blocks.adapter.fw.metadata
   .AdapterConfigType), written from this project's callers. Built by AdapterConfigDocument.Factory. */
package oracle.integration.platform.blocks.adapter.fw.metadata;

public class AdapterConfigType {

    private final String adapter;
    private final ConnectionFactoryType connectionFactory;

    AdapterConfigType(String adapter, ConnectionFactoryType connectionFactory) {
        this.adapter = adapter;
        this.connectionFactory = connectionFactory;
    }

    /** The adapter attribute, e.g. "file" or "db"; "" when absent. */
    public String getAdapter() {
        return adapter;
    }

    /** The connection-factory element; null when absent. */
    public ConnectionFactoryType getConnectionFactory() {
        return connectionFactory;
    }
}
