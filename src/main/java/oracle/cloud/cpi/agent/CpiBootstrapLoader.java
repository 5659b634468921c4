package oracle.cloud.cpi.agent;

/**
 * Starts the on-premises agent: {@code java -Dcloud.cpi.agent.home=DIR oracle.cloud.cpi.agent.CpiBootstrapLoader}.
 */
public class CpiBootstrapLoader {

    /** True when a user started the agent by hand (not the agent's own restart after an upgrade). */
    public static Boolean isManualStart = Boolean.TRUE;

    public static void main(String[] args) {
        ProxyCpiAgentLoader.startAgent();
    }
}
