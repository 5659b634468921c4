/* Stand-in for the JCA binding interface (oracle.tip.adapter.sa.impl.JCABindingInterfaceImpl), written from this
   project's callers: the one endpoint of a .jca file. Its services poll a directory, its references write files; the
   settings are the .jca spec properties overridden by the context's endpoint properties. */
package oracle.tip.adapter.sa.impl;

import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.tip.adapter.sa.api.JCABindingEndpointContext;
import oracle.tip.adapter.sa.api.JCABindingInterface;
import oracle.tip.adapter.sa.api.JCABindingReference;
import oracle.tip.adapter.sa.api.JCABindingService;

public class JCABindingInterfaceImpl implements JCABindingInterface {

    private static final Logger LOGGER = Logger.getLogger(JCABindingInterfaceImpl.class.getName());

    private final String portType;
    private final String operation;
    private final Properties spec;
    private final boolean synchronous;
    private volatile JcaRuntimeMode runtimeMode = JcaRuntimeMode.MODE_PRODUCTION;

    JCABindingInterfaceImpl(String portType, String operation, Properties spec, boolean synchronous) {
        this.portType = portType;
        this.operation = operation;
        this.spec = spec;
        this.synchronous = synchronous;
    }

    public String getPortTypeName() {
        return portType;
    }

    @Override
    public String[] getJCABindingOperations() {
        return new String[] {operation};
    }

    @Override
    public void setRuntimeMode(JcaRuntimeMode mode) {
        this.runtimeMode = mode;
    }

    @Override
    public JCABindingService createJCABindingService(String operation, JCABindingEndpointContext context) {
        checkOperation(operation);
        LOGGER.log(Level.INFO, "File service for {0}/{1} ({2}, {3})",
                new Object[] {portType, operation, synchronous ? "request/response" : "one-way", runtimeMode});
        return new FileBindingService(portType + "/" + operation, settings(context), synchronous);
    }

    @Override
    public JCABindingReference createJCABindingReference(String operation, JCABindingEndpointContext context) {
        checkOperation(operation);
        return new FileBindingReference(operation, settings(context));
    }

    private void checkOperation(String name) {
        if (!operation.equals(name)) {
            throw new IllegalArgumentException("Operation " + name + " is not one of " + Arrays.toString(getJCABindingOperations()));
        }
    }

    private Properties settings(JCABindingEndpointContext context) {
        Properties settings = new Properties();
        settings.putAll(spec);
        if (context != null) {
            settings.putAll(context.getEndpointProperties());
        }
        return settings;
    }
}
