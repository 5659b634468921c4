/*
 * Holds one eagerly created factory instance that lazily builds a single AgentStatusProvider and a
 * single AgentStatusUpdater on first request, then hands back those same objects on every later
 * call.
 */
package oracle.cloud.cpi.agent.monitor.api;

/**
 * Agent Monitoring Factory.
 */

public class AgentStatusFactory {
    private static final AgentStatusFactory ourInstance = new AgentStatusFactory();

    private AgentStatusProvider agentStatusProvider = null;
    private AgentStatusUpdater agentStatusUpdater = null;

    private AgentStatusFactory() {
    }

    public static AgentStatusFactory getInstance() {
        return ourInstance;
    }

    /**
     * The cached provider is reused once it exists; createAgentStatusUpdater follows the same
     * pattern for the updater.
     */
    public AgentStatusProvider createAgentStatusProvider() {
        if (agentStatusProvider == null) {
            agentStatusProvider = new AgentStatusProvider();
        }
        return agentStatusProvider;
    }

    public AgentStatusUpdater createAgentStatusUpdater() {
        if (agentStatusUpdater == null) {
            agentStatusUpdater = new AgentStatusUpdater();
        }
        return agentStatusUpdater;
    }
}
