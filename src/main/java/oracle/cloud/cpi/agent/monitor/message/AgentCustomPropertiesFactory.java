package oracle.cloud.cpi.agent.monitor.message;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * It is Factory class to provide AgentCustomProperties instace.
 * 
 * 
 */
public class AgentCustomPropertiesFactory {

    private final static Logger LOGGER = Logger.getLogger(AgentCustomPropertiesFactory.class.getName());

    /**
     * Eager singleton: the private constructor runs once when the class loads and creates the
     * shared properties instance.
     */
    private static final AgentCustomPropertiesFactory ourInstance = new AgentCustomPropertiesFactory();
    private AgentCustomProperties agentCustomProperties;

    /**
     * Instantiates a new agent custom properties factory.
     */
    private AgentCustomPropertiesFactory() {

        getAgentCustomProperties();
    }

    /**
     * Returns the singleton factory instance.
     * 
     * @return the factory instance
     */
    public static AgentCustomPropertiesFactory getInstance() {
        return ourInstance;
    }

    /**
     * Returns the agent custom properties.
     * 
     * @return the agent custom properties
     */
    public AgentCustomProperties getAgentCustomProperties() {

        // After the first call every caller receives the same instance, so entries put into its
        // map are seen by all holders.
        if (agentCustomProperties == null) {

            agentCustomProperties = new AgentCustomProperties();
            LOGGER.log(Level.FINER, "Created new AgentCustomProperties instance {0}", agentCustomProperties);
        }

        // Logged on every call, including the call that just created the instance.
        LOGGER.log(Level.FINER, "AgentCustomProperties instance {0} is available", agentCustomProperties);
        return agentCustomProperties;
    }

}
