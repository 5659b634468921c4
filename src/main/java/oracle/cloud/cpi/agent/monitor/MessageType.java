/*
 * Lists the two kinds of monitoring message, health and error.
 */
package oracle.cloud.cpi.agent.monitor;

public enum MessageType {
    HEALTH_MESSAGE,
    ERROR_MESSAGE,
}
