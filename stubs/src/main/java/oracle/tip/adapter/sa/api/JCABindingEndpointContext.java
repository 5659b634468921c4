/* Stand-in for the JCA endpoint context (oracle.tip.adapter.sa.api.JCABindingEndpointContext), written from this
   project's callers: endpoint properties, which override the .jca spec properties of the same name. */
package oracle.tip.adapter.sa.api;

import java.util.Properties;

public class JCABindingEndpointContext {

    private Properties endpointProperties = new Properties();

    public void setEndpointProperties(Properties endpointProperties) {
        this.endpointProperties = endpointProperties == null ? new Properties() : endpointProperties;
    }

    public Properties getEndpointProperties() {
        return endpointProperties;
    }
}
