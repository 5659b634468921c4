/*
 * Keeps one shared Invocation for each endpoint key, the same key that JcaReferenceCache uses.
 * computeIfAbsent creates the Invocation atomically, so callers at the same time get the same
 * object.
 */
package oracle.cloud.cpi.invoke.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.cloud.cpi.common.core.JcaCpiMessage;

/**
 * One {@link Invocation} per outbound endpoint.
 */
public enum JcaInvocationFactory {

    INSTANCE;

    private final Map<String, Invocation> invocations = new ConcurrentHashMap<>();

    public Invocation getJcaInvocation(JcaCpiMessage message) {
        return invocations.computeIfAbsent(JcaReferenceCache.getKey(message), key -> new Invocation());
    }

    /**
     * Removes only the Invocation; the endpoint's binding reference stays in JcaReferenceCache
     * until removeJCABindingReference is called.
     */
    public void removeJcaInvocation(JcaCpiMessage message) {
        invocations.remove(JcaReferenceCache.getKey(message));
    }
}
