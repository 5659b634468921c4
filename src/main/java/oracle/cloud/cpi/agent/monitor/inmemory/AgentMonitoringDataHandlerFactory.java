package oracle.cloud.cpi.agent.monitor.inmemory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is a singleton instance.
 * It is a factory for in memory data handler.
 */
public class AgentMonitoringDataHandlerFactory {

    private static final Logger LOGGER = Logger.getLogger(AgentMonitoringDataHandlerFactory.class.getName());

    // Instance variables
    private static final AgentMonitoringDataHandlerFactory ourInstance = new AgentMonitoringDataHandlerFactory();
    private AgentMonitoringDataHandler agentMonitoringDataHandler;

    /**
     * private Constructor.
     */
    private AgentMonitoringDataHandlerFactory() {
        getAgentMonitoringDataHandler();
    }

    /**
     * Static getInstance method.
     * Return the instance of the factory.
     *
     * @return AgentMonitoringDataHandlerFactory an instance of the factory.
     */
    public static AgentMonitoringDataHandlerFactory getInstance() {
        return ourInstance;
    }

    /**
     * AgentMonitoringDataHandler getter
     *
     * @return AgentMonitoringDataHandler
     */
    public AgentMonitoringDataHandler getAgentMonitoringDataHandler() {
        // The constructor has already filled the field, so this branch runs only during
        // construction. Later calls return the cached handler without calling getInstance again or
        // repeating the scheduler setup.
        if (agentMonitoringDataHandler == null) {
            agentMonitoringDataHandler = AgentMonitoringDataHandler.getInstance();
            LOGGER.log(Level.FINER, "Created new AgentMonitoringDataHandler instance {0}", agentMonitoringDataHandler);
        }
        LOGGER.log(Level.FINER, "AgentMonitoringDataHandler instance {0} is available", agentMonitoringDataHandler);
        return agentMonitoringDataHandler;
    }

}
