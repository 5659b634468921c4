package oracle.cloud.cpi.agent.persistence;

/**
 * Interface definition of the Agent Instance Metadata Persistence Services
 *
 */
public interface AgentInstanceMetadataDAO {	
	/**
	 * Each row links one agent instance to one activation ID within a group.
	 */
	final static String CPI_AGENT_ACTIVATION_METADATA_INSERT_QRY = "INSERT INTO CAG_ACTIVAT_SRV_METADATA_TBL"
			+ " (AGENT_GROUP_NAME,AGENT_INSTANCE_ID,ACTIVATION_ID) VALUES (?,?,?)";
	/**
	 * Matches all three columns, so only that exact link is removed. Other instances sharing the
	 * activation keep their rows.
	 */
	final static String CPI_AGENT_ACTIVATION_METADATA_DELETE_QRY = "DELETE"
			+ " FROM CAG_ACTIVAT_SRV_METADATA_TBL WHERE AGENT_GROUP_NAME"
			+ " = ? "
			+ " AND  AGENT_INSTANCE_ID = ? AND ACTIVATION_ID = ?";
	/**
	 * Execute an insert Agent instance metadata statement against the database
	 * 
	 * @param agentGroupName
	 *            agent group name
	 * @param agentInstanceId
	 *            instance id
	 * @param activationId
	 *            activation id
	 * @throws MetaDataPersistenceException
	 */
	 boolean saveActivationMetadata(String agentGroupName,
			String agentInstanceId, String activationId)
			throws MetaDataPersistenceException;
	/**
	 * Delete the Agent instance metadata from the database
	 * 
	 * @param agentGroupName
	 *            agent group name
	 * @param agentInstanceId
	 *            instance id
	 * @param activationId
	 *            activation id
	 * @throws MetaDataPersistenceException
	 */
	 boolean deleteActivationMetadata(String agentGroupName,
			String agentInstanceId, String activationId)
			throws MetaDataPersistenceException;
}
