/*
 * Holds one alert, built only through the static factory, with only the source id settable
 * afterwards; toString renders the whole alert as one log line. Null details become an empty map,
 * so the rendered text shows {} rather than null.
 */
package oracle.cloud.cpi.agent.alert;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * One alert: summary, type, level, the action to take and details, optionally with the source it came from.
 */
public class AlertRecord {

    private final String summary;
    private final AlertType type;
    private final AlertLevel level;
    private final String action;
    private final Map<String, ?> details;
    /**
     * Starts empty so toString can map over it without a null check, and setSourceId must not be
     * given null because toString calls map on it. Example: Optional.of("X") appends " Source: X",
     * while empty appends nothing.
     */
    private Optional<String> sourceId = Optional.empty();

    private AlertRecord(String summary, AlertType type, AlertLevel level, String action, Map<String, ?> details) {
        this.summary = summary;
        this.type = type;
        this.level = level;
        this.action = action;
        this.details = details == null ? Collections.<String, Object>emptyMap() : details;
    }

    public static AlertRecord toAlertRecord(String summary, AlertType type, AlertLevel level, String action,
                                            Map<String, ?> details) {
        return new AlertRecord(summary, type, level, action, details);
    }

    public void setSourceId(Optional<String> sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public String toString() {
        return "[" + type + "] [" + level + "] " + summary + " Action: " + action + " Details: " + details
            + sourceId.map(s -> " Source: " + s).orElse("");
    }
}
