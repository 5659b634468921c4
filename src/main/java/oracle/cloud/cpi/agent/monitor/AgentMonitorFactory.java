package oracle.cloud.cpi.agent.monitor;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.CpiAgentLifecycle;

/**
 * Factory pattern that acts as an interactor between a caller and the real AgentMonitor Implementation.
 * This factory makes sure that at any point of time only one AgentMonitor instance will exist
 * 
 *
 */
public class AgentMonitorFactory {
   
    /**
     * Used only to log creation and destruction of the monitor.
     */
    private static final Logger LOGGER = Logger.getLogger(AgentMonitorFactory.class.getName());
    
    private static final AgentMonitorFactory ourInstance = new AgentMonitorFactory();
    
    private AgentMonitor cpiAgentMonitor;
    
    /**
     * Private constructor to ensure at any point of time only one CpiAgentMonitor instance exists.
     * 
     */
    private AgentMonitorFactory() {
    }
    
    public static AgentMonitorFactory getInstance() {
        return ourInstance;
    }
    
    /**
     * Creates an AgentMonitor. If exists, returns the same instance.
     * Should not be used with null check. Plz use #destroyAgentMonitor 
     * method to destroy the instance post use. 
     * 
     * @return AgentMonitor
     */
    public synchronized AgentMonitor createAgentMonitor() {
        
        // Lazily creates the single monitor under the factory lock; later calls get the same
        // instance until destroyAgentMonitor clears it.
        if (null == cpiAgentMonitor) {
            LOGGER.log(Level.INFO, "No existing agent monitoring instance found. Creating a new one...");
            cpiAgentMonitor = new AgentMonitorImpl();
            
        }
        LOGGER.log(Level.FINER, "Created new agent monitoring instance {0}", cpiAgentMonitor);
        return cpiAgentMonitor;
    }
    
    /**
     * Destroys the existing agent monitoring instance, if present.
     * 
     * Ensures that only one context of calling is allowed at any point of time
     */
    public synchronized void destroyAgentMonitor() {
        
        // The cast expects the held monitor to also implement CpiAgentLifecycle, as
        // AgentMonitorImpl does.
        if (null != cpiAgentMonitor) {
            ((CpiAgentLifecycle)cpiAgentMonitor).shutdown();
            LOGGER.log(Level.INFO, "Destroyed agent monitoring instance {0}", cpiAgentMonitor);
        }
        
        // Cleared even when nothing was held, so the next createAgentMonitor always builds a fresh
        // instance after a destroy.
        cpiAgentMonitor = null;
    }
    
}
