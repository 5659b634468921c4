/*
 * Static helpers for the JMS transport: naming a destination, telling temporary from permanent
 * ones, choosing how long to wait for a synchronous answer, and classifying failures. The timeout
 * is chosen from the end of the destination name, and a per-channel configuration property can
 * override the built-in number of seconds. Both exception checks walk the cause chain, so a JMS
 * failure wrapped in other exceptions is still recognized.
 */
package oracle.cloud.cpi.agent.transport.util;

import java.net.ConnectException;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import oracle.cloud.cpi.agent.common.CpiConstants;
import oracle.cloud.cpi.agent.util.CpiUtils;

/**
 * Messaging service (JMS) transport helpers.
 */
public final class CpiOmcsUtils {

    private CpiOmcsUtils() {
    }

    /**
     * @return the provider's name of the destination, or null
     */
    public static String getDestinationName(Destination destination) {
        // A JMSException from the provider while reading the name gives null instead of an error.
        try {
            if (destination instanceof Queue) {
                return ((Queue) destination).getQueueName();
            }
            if (destination instanceof Topic) {
                return ((Topic) destination).getTopicName();
            }
        } catch (JMSException e) {
            return null;
        }
        // A destination that is neither a Queue nor a Topic is named by its toString, and null
        // gives null.
        return destination == null ? null : destination.toString();
    }

    /**
     * @return "temporary" or "permanent", or null without a destination
     */
    public static String getDestinationVisibility(Destination destination) {
        if (destination == null) {
            return null;
        }
        // TemporaryQueue extends Queue and TemporaryTopic extends Topic, so only these two types
        // count as temporary and any other non-null destination is permanent.
        return destination instanceof TemporaryQueue || destination instanceof TemporaryTopic ? "temporary"
            : "permanent";
    }

    /**
     * @return the milliseconds to wait for the response to a request sent to the destination
     */
    public static long getResponseTimeout(String destinationName) {
        // A null name becomes empty, so every suffix check below fails and the default property
        // and seconds stay.
        String name = destinationName == null ? "" : destinationName;
        String property = CpiConstants.CPI_SYNC_RESPONSE_TIMEOUT_PROP_NAME;
        long seconds = CpiConstants.CPI_SYNC_RESPONSE_TIMEOUT_VALUE;
        // Only the end of the name is matched, so a name with a prefix, such as namespace + "_" +
        // channel, still selects that channel's timeout, and the first matching branch wins.
        if (name.endsWith(CpiConstants.CPI_ACTIVATION_CHANNEL_NAME)) {
            property = CpiConstants.CPI_SYNC_ACTIVATION_RESPONSE_TIMEOUT_PROP_NAME;
            seconds = CpiConstants.CPI_SYNC_ACTIVATION_RESPONSE_TIMEOUT_VALUE;
        } else if (name.endsWith(CpiConstants.CPI_RUNTIME_REQ_RES_CHANNEL)
            || name.endsWith(CpiConstants.CPI_RUNTIME_CHANNEL_NAME)) {
            property = CpiConstants.CPI_SYNC_RUNTIME_RESPONSE_TIMEOUT_PROP_NAME;
            seconds = CpiConstants.CPI_SYNC_RUNTIME_RESPONSE_TIMEOUT_VALUE;
        } else if (name.endsWith(CpiConstants.CPI_SAAS_COMMAND_CHANNEL_NAME)) {
            property = CpiConstants.CPI_SYNC_DESIGN_RESPONSE_TIMEOUT_PROP_NAME;
            seconds = CpiConstants.CPI_SYNC_DESIGN_RESPONSE_TIMEOUT_VALUE;
        }
        String configured = CpiUtils.getConfigurationProperty(property);
        if (configured != null) {
            // The property holds seconds and surrounding blanks are trimmed; a value that is not a
            // number throws NumberFormatException to the caller.
            seconds = Long.parseLong(configured.trim());
        }
        // Converts seconds to milliseconds, so a configured " 30 " gives 30000.
        return seconds * 1000;
    }

    public static boolean isInvalidDestinationException(Exception e) {
        return hasCause(e, InvalidDestinationException.class);
    }

    /**
     * @return true when the exception tells that the connection to the messaging service is no longer usable
     */
    public static boolean isInvalidConnectionException(Exception e) {
        // The JMS IllegalStateException is written out in full so it is not confused with
        // java.lang.IllegalStateException; a socket ConnectException anywhere in the chain also
        // counts.
        return hasCause(e, javax.jms.IllegalStateException.class) || hasCause(e, ConnectException.class);
    }

    private static boolean hasCause(Throwable e, Class<? extends Throwable> type) {
        // Tests the exception itself and then each cause in turn, and a subclass of type also
        // matches; a null exception gives false.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
}
