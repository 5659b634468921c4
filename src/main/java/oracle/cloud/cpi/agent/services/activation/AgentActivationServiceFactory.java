/*
 * Eagerly created singleton entry point that hands out the activation service and a fresh, empty
 * activation context.
 */
package oracle.cloud.cpi.agent.services.activation;

public class AgentActivationServiceFactory {
    
    private AgentActivationServiceFactory(){
        
    }
    
    private static final AgentActivationServiceFactory instance = new AgentActivationServiceFactory();
    
    public static AgentActivationServiceFactory getInstance()
    {
        return instance;
    }
    
    /**
     * Delegates to AgentActivationServiceImpl.getInstance, which builds a new service object on
     * each call.
     */
    public AgentActivationService getAgentActivationServiceInstance()
    {
        return AgentActivationServiceImpl.getInstance();
    }

    /**
     * Each call returns a new context, so callers never share entries.
     */
    public AgentActivationContext getAgentActivationContext() {
        return new AgentActivationContext();
    }
    
    
}
