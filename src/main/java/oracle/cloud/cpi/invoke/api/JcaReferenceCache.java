/*
 * Caches outbound JCA binding references by a key taken from the message headers, building each
 * reference on first use from the .jca and .wsdl files stored for that endpoint. Both getting and
 * removing lock the same instance, so a reference is built once per key and is not removed while
 * it is being built. JcaInvocationFactory keys its Invocations with getKey, so both caches name an
 * endpoint in the same way.
 */
package oracle.cloud.cpi.invoke.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.store.ActivationObject;
import oracle.cloud.cpi.agent.store.FileActivationObject;
import oracle.cloud.cpi.agent.store.FileAgentStore;
import oracle.cloud.cpi.agent.store.StoreUtils;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.tip.adapter.sa.api.JCABindingFactory;
import oracle.tip.adapter.sa.api.JCABindingInterface;
import oracle.tip.adapter.sa.api.JCABindingReference;
import oracle.tip.adapter.sa.impl.JCABindingFactoryImpl;

/**
 * The outbound JCA endpoints (binding references) built from the artifacts stored for an outbound activation, one
 * per endpoint named by the message headers (ACTIVATION_ID, else COMPOSITE_NAME and ENDPOINT_NAME).
 */
public enum JcaReferenceCache {

    INSTANCE;

    private static final Logger LOGGER = Logger.getLogger(JcaReferenceCache.class.getName());

    private final Map<String, JCABindingReference> references = new ConcurrentHashMap<>();

    /**
     * A lookup with no cached reference builds one and stores it; later calls with the same
     * headers get that same object.
     */
    public synchronized JCABindingReference getJCABindingReference(JcaCpiMessage message) throws Exception {
        ActivationObject endpoint = toActivationObject(message);
        String key = StoreUtils.getUniqueKey(endpoint);
        JCABindingReference reference = references.get(key);
        if (reference == null) {
            // If building throws, nothing is stored, so the next call tries again.
            reference = createReference(endpoint);
            references.put(key, reference);
        }
        return reference;
    }

    public synchronized void removeJCABindingReference(JcaCpiMessage message) {
        JCABindingReference reference = references.remove(getKey(message));
        if (reference != null) {
            // Closes the removed reference so the endpoint's resources are released; a key that is
            // not cached does nothing.
            reference.close();
            LOGGER.log(Level.INFO, "Removed outbound endpoint {0}", getKey(message));
        }
    }

    /**
     * Package-private so JcaInvocationFactory keys by the same value.
     */
    static String getKey(JcaCpiMessage message) {
        return StoreUtils.getUniqueKey(toActivationObject(message));
    }

    private static ActivationObject toActivationObject(JcaCpiMessage message) {
        Map headers = message.getHeaders();
        // The object is built only from these three headers and the OUTBOUND direction; the other
        // two arguments are null.
        return new FileActivationObject((String) headers.get("ACTIVATION_ID"), null,
                                        StoreUtils.getFullEndpointName((String) headers.get("COMPOSITE_NAME"),
                                                                       (String) headers.get("ENDPOINT_NAME")),
                                        ActivationObject.Direction.OUTBOUND, null);
    }

    private static JCABindingReference createReference(ActivationObject endpoint) throws Exception {
        Path dir = FileAgentStore.getArtifactsLocation(endpoint);
        String jcaUri = null;
        String wsdlUri = null;
        List<Path> artifacts = FileActivationObject.listAllArtifacts(dir);
        for (Path p : artifacts) {
            // Each matching path becomes a file: URI string; if several files end in .jca (or
            // .wsdl), the last one listed wins.
            if (p.toString().endsWith(".jca")) {
                jcaUri = p.toUri().toString();
            } else if (p.toString().endsWith(".wsdl")) {
                wsdlUri = p.toUri().toString();
            }
        }
        // The binding needs both files, so an endpoint missing either one fails with a
        // CpiException naming the folder.
        if (jcaUri == null || wsdlUri == null) {
            throw new CpiException("Outbound endpoint artifacts (wsdl or jca) not found in " + dir);
        }
        JCABindingFactory factory = JCABindingFactoryImpl.newInstance(wsdlUri, jcaUri);
        JCABindingInterface jcaInterface = factory.getJCABindingInterface();
        // Only the first operation of the interface is bound, and any other operation of that
        // interface is never used.
        String operation = jcaInterface.getJCABindingOperations()[0];
        LOGGER.log(Level.INFO, "Created outbound endpoint {0} operation {1}", new Object[] {endpoint, operation});
        return jcaInterface.createJCABindingReference(operation, factory.createJCABindingEndpointContext());
    }
}
