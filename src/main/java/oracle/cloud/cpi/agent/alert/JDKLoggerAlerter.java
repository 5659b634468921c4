package oracle.cloud.cpi.agent.alert;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Alerter writing alerts to the java.util.logging logger "oracle.cloud.cpi.agent.alert".
 */
public final class JDKLoggerAlerter implements Alerter {

    private static final String ALERT_LOGGER_NAME = "oracle.cloud.cpi.agent.alert";
    private static final JDKLoggerAlerter INSTANCE = new JDKLoggerAlerter();

    private volatile Logger logger = Logger.getLogger(ALERT_LOGGER_NAME);

    private JDKLoggerAlerter() {
    }

    public static JDKLoggerAlerter getInstance() {
        return INSTANCE;
    }

    @Override
    public void alert(AlertRecord record) {
        logger.log(Level.SEVERE, "ALERT {0}", record);
    }

    /**
     * Takes up the alert logger again after the logging configuration was re-read.
     */
    public void reset() {
        logger = Logger.getLogger(ALERT_LOGGER_NAME);
    }
}
