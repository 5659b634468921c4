/* Stand-in for the connection-factory element of a .jca file (oracle.integration.platform.blocks.adapter.fw.metadata
   .ConnectionFactoryType), written from this project's callers. Built by AdapterConfigDocument.Factory. */
package oracle.integration.platform.blocks.adapter.fw.metadata;

public class ConnectionFactoryType {

    private final String location;

    ConnectionFactoryType(String location) {
        this.location = location;
    }

    /** The JNDI location attribute, e.g. "eis/FileAdapter"; "" when absent. */
    public String getLocation() {
        return location;
    }
}
