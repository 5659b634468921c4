/*
 * Chooses how many seconds a synchronous request over the queue waits for its response, based on
 * the command type found in the message headers.
 */
package oracle.cloud.cpi.agent.transport.util;

import oracle.cloud.cpi.agent.PingCpiCommand;
import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.agent.framework.RemoteCpiCommand;
import oracle.cloud.cpi.agent.transport.aq.AQConstants;
import oracle.cloud.cpi.common.core.CpiMessage;

/**
 * AQ transport helpers.
 */
public final class CpiAQUtils {

    private CpiAQUtils() {
    }

    /**
     * @return the seconds to wait for the response to a request, by the type of the command the message carries;
     *         the given default for other messages
     */
    public static int getOverridingResponseTimeout(String requestQueue, boolean saas, int defaultTimeout,
                                                   CpiMessage message) {
        // Types are compared by identity, so the header must hold the enum constant itself. A
        // String such as "HEALTH" falls through every branch to the default.
        Object type = message.getHeaders().get("COMMAND_TYPE");
        if (type == CpiCommandType.HEALTH) {
            return AQConstants.DEFAULT_SYNC_HEALTH_WAIT_INTERVAL;
        }
        if (type == CpiCommandType.ACTIVATION || type == CpiCommandType.DEACTIVATION) {
            return AQConstants.DEFAULT_SYNC_ACTIVATION_WAIT_INTERVAL;
        }
        if (type == CpiCommandType.RUNTIME || type == CpiCommandType.RUNTIME_SYNC) {
            return AQConstants.DEFAULT_SYNC_RUNTIME_WAIT_INTERVAL;
        }
        if (type == CpiCommandType.DESIGN) {
            Object command = message.getHeaders().get("COMMAND");
            // Among design commands, only a remote command wrapping a ping gets the ping wait. Any
            // other design command, or a COMMAND header of another type, gets the design wait.
            return command instanceof RemoteCpiCommand
                && ((RemoteCpiCommand) command).getWrappedCommand() instanceof PingCpiCommand
                ? AQConstants.DEFAULT_SYNC_PING_WAIT_INTERVAL : AQConstants.DEFAULT_SYNC_DESIGN_WAIT_INTERVAL;
        }
        return defaultTimeout;
    }
}
