/*
 * User-facing error message texts, held in a class that cannot be instantiated. The first two are
 * identical, character for character, to the constants of the same names in CpiConstants, so any
 * wording change has to be made in both places.
 */
package oracle.cloud.cpi.agent.common;

public final class CpiErrorConstants {

    public static final String ERR_MSG_CHANNEL_DISABLED = "Agent temporarily unavailable for message processing due to Oracle Messaging Cloud Service connectivity issues. Message processing will resume after recovery.";

    public static final String ERR_MSG_RESPONSE_TIMEOUT = "No response received within response time out window of {0} seconds. Agent may not be running, or temporarily facing connectivity issues to Oracle Messaging Cloud Service. Please check the health of the Agent in Agent Monitoring page.";

    /**
     * Unlike the texts above, this one's {0} takes a request identifier rather than a timeout in
     * seconds.
     */
    public static final String ERR_MSG_RESPONSE_TIMEOUT_AQ = "No response received within response time out window. Connectivity Agent may not be running, or temporarily facing connectivity issues to Oracle Integration Cloud Service. Please check the health of the Connectivity Agent in Agent Monitoring page. For additional insight into request {0} processing refer to the Connectivity Agent logs.";

    private CpiErrorConstants() {
    }
}
