package oracle.cloud.cpi.agent.services.activation;

import oracle.cloud.cpi.agent.services.repository.AgentRepositoryService;

/**
 * In this package, activate requires COMPOSITE_NAME, AGENT_GROUP, ENDPOINT_NAME, WSDL_LOCATION,
 * WSDL_NAME and DIRECTION in the context. Deactivate requires only the first three. Both return
 * Boolean true on success and signal every failure by throwing AgentActivationException. The
 * repository set here is used by later calls on that same service instance only.
 */
public interface AgentActivationService {
    
    /**
     * API for activation of a agent WSDL.

     * The <code>agentActivationContext</code> is the context object that
     * contains more details pertaining to the activation physical flow.
     *
     * @param agentActivationContext                  
     * @throws AgentActivationException throw     <code>AgentActivationException<code> 
     *                                             in case any error occurs during activation
     * 
     */
    public Object activate(AgentActivationContext agentActivationContext) throws AgentActivationException;
    
    /**
     * API for de-activation of a agent WSDL artifact.

     * The <code>agentActivationContext</code> is the context object that
     * contains more details pertaining to the de-activation WSDL artifact.
     *
     * @param agentActivationContext                  
     * @throws AgentActivationException <code>AgentActivationException<code> 
     *                                             in case any error occurs during de-activation
     * 
     */
    public Object deactivate(AgentActivationContext agentActivationContext) throws AgentActivationException;
    
    /**
     * API to get the agent repository service implementation in use.
     */
    public AgentRepositoryService getAgentRepositoryService();
    
    /**
     * API to set the agent repository service implementation to use.

     * The <code>agentRepositoryService</code> is the instance of <code>
     * AgentRepositoryService</code> for agent activation service to use.
     *
     * @param agentRepositoryService                  
     */
    public void setAgentRepositoryService(AgentRepositoryService agentRepositoryService);

}
