/*
 * Concrete activation service whose private constructor leaves the nested holder's getInstance as
 * the way to create it.
 */
package oracle.cloud.cpi.agent.services.activation;

public class AgentActivationServiceImpl extends AbstractAgentActivationService{
    

    private AgentActivationServiceImpl(){
    }
    
    private static enum InstanceHolder{
        INSTANCE;
        /**
         * Builds a new object each time, so each caller gets its own repository-service setting
         * rather than a shared one.
         */
        public AgentActivationService getInstance()
        {
            return new AgentActivationServiceImpl();
        }
    }
    
    public static AgentActivationService getInstance()
    {
        return InstanceHolder.INSTANCE.getInstance();       
    }
}
