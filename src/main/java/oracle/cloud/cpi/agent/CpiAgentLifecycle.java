package oracle.cloud.cpi.agent;

/**
 * CpiAgentFactory.destroyCpiAgent casts the agent to this type to call shutdown.
 */
public interface CpiAgentLifecycle {
    /**
     * Shutdown the cpiagent
     */
    void shutdown();     

    /**
     * Start  the cpiagent
     */
    void start(); 
}
