/* Stand-in for the connectivity services' AQ helpers (oracle.cloud.connectivity.services.util.AQUtils): queue-name
   rules shared by the cloud side and the agent, written from this project's callers. */
package oracle.cloud.connectivity.services.util;

import java.util.Locale;

public final class AQUtils {

    private static final int SHORT_NAMESPACE_LENGTH = 16;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private AQUtils() {
    }

    /** Queue-name prefix of an agent group: upper case, only A-Z, 0-9 and '_', at most 16 characters. */
    public static String getShortNamespace(String namespace) {
        if (namespace == null) {
            return null;
        }
        String name = namespace.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "");
        return name.length() > SHORT_NAMESPACE_LENGTH ? name.substring(0, SHORT_NAMESPACE_LENGTH) : name;
    }

    /** Commands from the cloud to the agent (the agent polls this queue: CpiAgentAQTransporter). */
    public static String getSaasCommandRequestQueueName() {
        return "CPI_S_Q";
    }

    public static String getSaasCommandResponseQueueName() {
        return "CPI_S_Q_R";
    }

    /** Commands to a ground instance (queue table CPI_Q_T, see AQPurgeTask). */
    public static String getCommandRequestQueueName() {
        return "CPI_Q";
    }

    public static String getCommandResponseQueueName() {
        return "CPI_Q_R";
    }

    /** Upper-case hex of the bytes, e.g. of an AQ message id; null stays null. */
    public static String byteBufferToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return hex.toString();
    }
}
