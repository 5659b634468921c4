/*
 * Builds immutable audit records through two factories: one for arbitrary events, and one that
 * gathers JVM and host facts into an ENVIRONMENT event. toString formats the type, message and
 * details as a single line for the audit log.
 */
package oracle.cloud.cpi.agent.audit;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One audited event: a message, its type and details.
 */
public class AuditEvent {

    private final String message;
    private final AuditType type;
    private final Map<String, ?> details;

    private AuditEvent(String message, AuditType type, Map<String, ?> details) {
        this.message = message;
        this.type = type;
        this.details = details;
    }

    public static AuditEvent toAuditEvent(String message, AuditType type, Map<String, ?> details) {
        return new AuditEvent(message, type, details);
    }

    /**
     * @return an event describing the runtime environment of the agent, with the given details added
     */
    public static AuditEvent toEnvironmentAuditEvent(Map<String, ?> details) {
        // LinkedHashMap keeps insertion order, so the logged details read in the order they are
        // put here, followed by the caller's entries. A caller key equal to one of these keys,
        // such as "OS", replaces that value but keeps its place. The caller's map must not be
        // null, since putAll reads it.
        Map<String, Object> environment = new LinkedHashMap<>();
        environment.put("Java Version", System.getProperty("java.version"));
        environment.put("Java Vendor", System.getProperty("java.vendor"));
        environment.put("OS", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        environment.put("Agent Home", System.getProperty("cloud.cpi.agent.home"));
        environment.put("Max Heap", Runtime.getRuntime().maxMemory());
        environment.put("Processors", Runtime.getRuntime().availableProcessors());
        environment.putAll(details);
        return new AuditEvent("Agent environment", AuditType.ENVIRONMENT, environment);
    }

    @Override
    public String toString() {
        return "[" + type + "] " + message + " " + details;
    }
}
