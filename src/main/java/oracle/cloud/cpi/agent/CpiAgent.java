package oracle.cloud.cpi.agent;

/**
 * CpiAgentFactory builds its single instance as a CpiAgentImpl.
 */
public interface CpiAgent {
    
    /**
     * Register cpi-plugins into runtime ds.
     */
    void registerAppType();    
    
}
