/*
 * Stores and removes an endpoint's activation artifacts through an AgentRepositoryService, reading
 * the needed values from an AgentActivationContext. activate and deactivate both pull named
 * entries through getValue, which fails fast on a missing entry, then build an
 * AgentArtifactsContext whose props map holds composite name, agent group and endpoint name.
 * activate adds the artifact path and direction before saving and deletes on a failed save;
 * deactivate only deletes. The repository service defaults to AgentRepositoryServiceImpl and can
 * be replaced through the setter before either call.
 */
package oracle.cloud.cpi.agent.services.activation;

import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.services.repository.AgentArtifactsContext;
import oracle.cloud.cpi.agent.services.repository.AgentRepositoryException;
import oracle.cloud.cpi.agent.services.repository.AgentRepositoryService;
import oracle.cloud.cpi.agent.services.repository.AgentRepositoryServiceImpl;

public class AbstractAgentActivationService implements AgentActivationService {
    
    private static final Logger LOGGER = Logger.getLogger(AbstractAgentActivationService.class.getName());
    
    /**
     * Shared by activate and deactivate; replacing it through setAgentRepositoryService affects
     * every later call on this instance.
     */
    protected AgentRepositoryService agentRepositoryService = new AgentRepositoryServiceImpl();
    
    @Override
    public Object activate(AgentActivationContext agentActivationContext) throws AgentActivationException {
        
        if(LOGGER.isLoggable(Level.INFO)){
             LOGGER.log(Level.INFO, "Activation started...");
        }
        
        // All six entries must be present and non-null, else getValue throws
        // AgentActivationException before anything reaches the repository; each String cast throws
        // ClassCastException if the stored object has another type.
        final String compositeName = (String)getValue(agentActivationContext,
                                                      "COMPOSITE_NAME");
        final String agentGroup = (String)getValue(agentActivationContext,
                                                      "AGENT_GROUP");
        final String endpointName    = (String)getValue(agentActivationContext,
                                                   "ENDPOINT_NAME");
        final String wsdlLocation  = (String)getValue(agentActivationContext,
                                                      "WSDL_LOCATION");
        final String wsdlName  = (String)getValue(agentActivationContext,
                                                      "WSDL_NAME");
        final String direction  = (String)getValue(agentActivationContext, "DIRECTION");
        
        if(LOGGER.isLoggable(Level.INFO)){
            LOGGER.log(Level.INFO, "Persisting agent activation artifacts in repo for [{0}]", 
                       compositeName + "-" +endpointName);
        }

        AgentArtifactsContext agentArtifacts = getAgentArtifactsContext(compositeName,
                                                      agentGroup, endpointName);

 
        // Only the raw path of the WSDL location is kept, with percent escapes left intact, e.g.
        // "file:/tmp/my%20flow.zip" gives "/tmp/my%20flow.zip"; a malformed URI makes URI.create
        // throw IllegalArgumentException, which is not wrapped.
        agentArtifacts.getAgentProps().put("ARTIFACTS_ZIP_PATH", URI.create(wsdlLocation).getRawPath());
        agentArtifacts.getAgentProps().put("DIRECTION", direction);

        try {
             agentRepositoryService.saveArtifacts(agentArtifacts);
        } catch (AgentRepositoryException are) {
             LOGGER.log(Level.SEVERE, are.getMessage());
             //Rollback the saved artifacts
             try {
                 // The same artifacts context is passed to deleteArtifacts as a rollback; if that
                 // also fails, its exception is dropped and the original save error is the one
                 // wrapped, so the caller still sees why the save failed.
                 agentRepositoryService.deleteArtifacts(agentArtifacts);
            } catch (AgentRepositoryException e) {
                //Exception thrown during delete activation artifacts
                throw new AgentActivationException(are);
            }
            throw new AgentActivationException(are);
        }
        return true;
    }
    
    @Override
    public Object deactivate(AgentActivationContext agentActivationContext) throws AgentActivationException {
        if(LOGGER.isLoggable(Level.INFO)){
            LOGGER.log(Level.INFO, "Deactivation Started...");
        }
        final String compositeName = (String)getValue(agentActivationContext,
                                                      "COMPOSITE_NAME");
        final String agentGroup = (String)getValue(agentActivationContext,
                                                   "AGENT_GROUP");
        final String endpointName    = (String)getValue(agentActivationContext,
                                                        "ENDPOINT_NAME");

        if(LOGGER.isLoggable(Level.INFO)){
            LOGGER.log(Level.INFO, "Performing deactivation for key [{0}].", compositeName + "-" +endpointName);
        }
        // Built from the same three values as in activate, so the props carry the entries activate
        // saved under, without the artifact path or direction.
        AgentArtifactsContext agentArtifacts = getAgentArtifactsContext(compositeName, agentGroup, endpointName);
        
        try {
            agentRepositoryService.deleteArtifacts(agentArtifacts);
        } catch (AgentRepositoryException e) {
            throw new AgentActivationException(e);
        }

        if(LOGGER.isLoggable(Level.INFO)){
            LOGGER.log(Level.INFO, "Deactivation completed.");
        }
        return true;
    }

    /**
     * This will create an instance of <code>AgentArtifactsContext</code> from the supplied parameters
     * @param compositeName
     * @param agentGroup
     * @param endpointName
     * @return
     */
    private AgentArtifactsContext getAgentArtifactsContext(final String compositeName,
                                                           final String agentGroup,
                                                           final String endpointName) {
        // A fresh props map per call keeps activate's extra entries in its own context only.
        AgentArtifactsContext agentArtifacts = new AgentArtifactsContext();
        Map<String, String> map = new HashMap<String, String>();
        map.put("COMPOSITE_NAME", compositeName);
        map.put("AGENT_GROUP", agentGroup);
        map.put("ENDPOINT_NAME", endpointName);
        agentArtifacts.setAgentProps(map);
        return  agentArtifacts;
    }
    
    @SuppressWarnings("unchecked")
    private <T> T getValue(AgentActivationContext agentActivationContext, String attribute) throws AgentActivationException {
        // The unchecked cast cannot fail here because of erasure, so a type mismatch surfaces only
        // at the caller's cast; only null is rejected, and an empty string passes.
        T value = (T)agentActivationContext.getContextObject(attribute);
        if(value==null){
           String errMsg = MessageFormat.format("Agent Activation Context property {0} cannot be null or empty.", attribute);
           LOGGER.log(Level.WARNING, errMsg);
           throw new AgentActivationException(errMsg);
        }
        return value;
    }

    @Override
    public AgentRepositoryService getAgentRepositoryService() {
        return agentRepositoryService;
    }

    @Override
    public void setAgentRepositoryService(AgentRepositoryService agentRepositoryService) {
        this.agentRepositoryService = agentRepositoryService;
    }


}
