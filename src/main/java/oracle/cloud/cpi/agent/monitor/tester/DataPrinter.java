/*
 * Routes the monitoring code's debug output through one java.util.logging logger. Plain text,
 * timestamps, maps and messages are logged at FINE, and the whole in-memory monitoring data at
 * FINEST.
 */
package oracle.cloud.cpi.agent.monitor.tester;

import java.time.Instant;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.monitor.inmemory.AgentMonitoringDataHandler;
import oracle.cloud.cpi.common.core.CpiMessage;

/**
 * Debug output of the monitoring code, written at FINE (the in-memory data at FINEST). Never throws.
 */
public final class DataPrinter {

    private static final Logger LOGGER = Logger.getLogger(DataPrinter.class.getName());

    private DataPrinter() {
    }

    public static void print(String text) {
        LOGGER.log(Level.FINE, text);
    }

    public static void printTimestamp(String label) {
        LOGGER.log(Level.FINE, "{0} at {1}", new Object[] {label, Instant.now()});
    }

    public static void printAgentMonitoringCpiMessage(CpiMessage message, String label) {
        // The guard keeps the message's id and data from being read when FINE is off. A null
        // message logs nulls instead of failing.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "{0}: message {1} with data {2}",
                       new Object[] {label, message == null ? null : message.getId(),
                                     message == null ? null : message.getData()});
        }
    }

    public static void printMap(Map<String, String> map, String header, String footer) {
        LOGGER.log(Level.FINE, "{0}\n{1}\n{2}", new Object[] {header, map, footer});
    }

    public static void printInMemoryObjectData(String label) {
        // The data handler is queried for all agents' data only when FINEST is enabled, so it is
        // not touched at all otherwise.
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.log(Level.FINEST, "{0}: {1}",
                       new Object[] {label, AgentMonitoringDataHandler.getInstance().getAllAgentsDataInHandler()});
        }
    }
}
