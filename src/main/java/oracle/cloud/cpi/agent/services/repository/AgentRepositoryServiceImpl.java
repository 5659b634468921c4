/*
 * Connects the agent to artifact and instance-metadata storage. Each method asks the DAO factory
 * for a DAO, delegates one call to it, and rewraps the DAO's checked persistence exception as
 * AgentRepositoryException, keeping the cause. Saving artifacts and rebuilding the cache both read
 * the group, composite and endpoint names from the context's property map. Both then record the
 * resulting activation ID in the shared ActivationIDCache singleton under those three names. The
 * metadata methods use a separate instance-metadata DAO keyed by group, instance ID and activation
 * ID.
 */
package oracle.cloud.cpi.agent.services.repository;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.rest.AgentArtifactsResourceBean;
import oracle.cloud.cpi.agent.persistence.AgentArtifactsDAO;
import oracle.cloud.cpi.agent.persistence.AgentArtifactsPersistenceException;
import oracle.cloud.cpi.agent.persistence.AgentDAOFactory;
import oracle.cloud.cpi.agent.persistence.AgentDAOFactoryImpl;
import oracle.cloud.cpi.agent.persistence.AgentInstanceMetadataDAO;
import oracle.cloud.cpi.agent.persistence.MetaDataPersistenceException;
import oracle.cloud.cpi.agent.services.activation.ActivationIDCache;

public class AgentRepositoryServiceImpl implements AgentRepositoryService
{
    private final static Logger LOGGER = Logger.getLogger(AgentRepositoryServiceImpl.class.getName());
    /**
     * This factory is the only source of DAOs here, and every method fetches its DAO from it on
     * each call rather than keeping one.
     */
    private AgentDAOFactory agentDAOFactory = new AgentDAOFactoryImpl();
    
    public AgentRepositoryServiceImpl()
    {
        
    }
    
    @Override
    public void saveArtifacts(AgentArtifactsContext agentArtifactsContext) throws AgentRepositoryException
    {
        if(LOGGER.isLoggable(Level.INFO))
        {
            LOGGER.log(Level.INFO,"Executing saveArtifacts");
        }
        try{
        AgentArtifactsDAO agentArtifactsDAO = this.agentDAOFactory.getAgentArtifactsDAO();
        // The activation ID returned by the DAO is the value cached below; if the save throws,
        // nothing reaches the cache.
        String activationID = agentArtifactsDAO.saveArtifacts(agentArtifactsContext);
        //Add into cache
        Map<String, String> artifactsMap = (HashMap)agentArtifactsContext.getAgentProps();
        String agentGrpName = artifactsMap.get("AGENT_GROUP");
        String compositeName = artifactsMap.get("COMPOSITE_NAME");              
        String endPointName = artifactsMap.get("ENDPOINT_NAME");
        ActivationIDCache.INSTANCE.saveActivationID(agentGrpName, compositeName, endPointName, activationID);
        }catch(AgentArtifactsPersistenceException e){
           throw new AgentRepositoryException("Agent activation artifacts persistence failed.", e);         
        }
    } 
    
    @Override
    public boolean deleteArtifacts(AgentArtifactsContext agentArtifactsContext) throws AgentRepositoryException
    {
        AgentArtifactsDAO dao = this.agentDAOFactory.getAgentArtifactsDAO();
        try{
            return dao.deleteArtifacts(agentArtifactsContext);
        }
        catch(AgentArtifactsPersistenceException e){
           throw new AgentRepositoryException("Agent activation artifacts deletion failed.", e);         
        }
    }
    
    
    public File getActivationArtifacts(String activationID) throws AgentRepositoryException
    {
        AgentArtifactsDAO dao = this.agentDAOFactory.getAgentArtifactsDAO();
        try{
            return dao.getArtifacts(activationID);
        }
        catch(AgentArtifactsPersistenceException e){
           throw new AgentRepositoryException("Agent artifacts fetch from repository failed.", e);         
        }
    }
    
    
    /**
     * Returns the DAO's list of artifact metadata beans for the given agent group.
     */
    public List<AgentArtifactsResourceBean> getArtifactsMetadata(String agentGrpName) throws AgentRepositoryException
    {
        AgentArtifactsDAO dao = this.agentDAOFactory.getAgentArtifactsDAO();
        try{
            return dao.getArtifactsMetadata(agentGrpName);
        }
        catch(AgentArtifactsPersistenceException e){
           throw new AgentRepositoryException("Agent artifacts delete failed.", e);         
        }
    }  
    
    /**
     * Looks up the stored activation ID for the flow described by the context. When one exists, it
     * registers that ID in the shared cache under the unprefixed composite name.
     */
    public void buildActivationIDCache(AgentArtifactsContext agentArtifactsContext) throws AgentRepositoryException
    {
        AgentArtifactsDAO dao = this.agentDAOFactory.getAgentArtifactsDAO();
        String activationID = null;
        Map<String, String> artifactsMap = (HashMap)agentArtifactsContext.getAgentProps();
        // Read before the try so that the log line after the lookup can name the flow.
        String compositeName = artifactsMap.get("COMPOSITE_NAME");
        try{
            activationID=  dao.getActivationID(agentArtifactsContext);
            if(LOGGER.isLoggable(Level.INFO)){
                LOGGER.log(Level.INFO,"ActivationID for flow {0} is {1}",new Object[]{compositeName,activationID});            
            }
        }
        catch(AgentArtifactsPersistenceException e){
           throw new AgentRepositoryException("Failed to fetch Agent ActivationID.", e);         
        }
        // With no stored ID there is nothing to cache, so the cache is left untouched.
        if(activationID== null){
            return;
        }
        
        String agentGrpName = artifactsMap.get("AGENT_GROUP");
        // The cache is keyed by the composite name without the internal prefix
        if(compositeName.startsWith("oracleinternalics")){
           compositeName  = compositeName.substring("oracleinternalics".length());
        }
        String endPointName = artifactsMap.get("ENDPOINT_NAME");
        ActivationIDCache.INSTANCE.saveActivationID(agentGrpName, compositeName, endPointName, activationID);    
    }

    
 
    /**
     * Persists the activation metadata of an agent instance.
     * @param agentGroup
     * @param agentInstanceID
     * @param activationID
     * @return result reported by the metadata DAO
     * @throws AgentRepositoryException if the metadata could not be persisted
     */
    public boolean persistAgentActivationMetadata(String agentGroup, String agentInstanceID, String activationID) throws AgentRepositoryException{
    // Uses the instance-metadata DAO, not the artifacts DAO, and returns its result unchanged.
    AgentInstanceMetadataDAO metadataDao = this.agentDAOFactory.getAgentInstanceMetadataDAO();
        try {
            return metadataDao.saveActivationMetadata(agentGroup,agentInstanceID,activationID);
        } catch (MetaDataPersistenceException e) {
            throw new AgentRepositoryException("Agent activation artifacts metadata persistence failed.", e);
        }
    }    
    
    /**
     * Takes the same three keys and the same DAO as persistAgentActivationMetadata, but deletes
     * instead of saving and returns the DAO's result as is.
     */
    public boolean deleteAgentActivationMetadata(String agentGroup, String agentInstanceID, String activationID) throws AgentRepositoryException{
    AgentInstanceMetadataDAO metadataDao = this.agentDAOFactory.getAgentInstanceMetadataDAO();
        try {
            return metadataDao.deleteActivationMetadata(agentGroup,agentInstanceID,activationID);
        } catch (MetaDataPersistenceException e) {
            throw new AgentRepositoryException("Agent activation artifacts metadata deletion failed.", e);
        }
    } 
}
