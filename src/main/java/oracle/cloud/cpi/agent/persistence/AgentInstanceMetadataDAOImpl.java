/*
 * Writes or removes one activation-metadata row per call, keyed by agent group, agent instance ID
 * and activation ID. Both public methods funnel into performOperation, which opens a connection
 * from CpiUtils, picks the insert or delete query, binds the three values in that order and runs a
 * single update. Any failure is rethrown as MetaDataPersistenceException, and the statement and
 * connection are closed in the finally block whether or not the update succeeded.
 */
package oracle.cloud.cpi.agent.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.util.CpiUtils;

/**
 * This is an implementation of the 'AgentInstanceMetadataDAO' interface
 */
public  class AgentInstanceMetadataDAOImpl implements
		AgentInstanceMetadataDAO {
	
	private static final Logger LOGGER = Logger.getLogger(AgentInstanceMetadataDAOImpl.class.getName());
	
    @Override
    public boolean saveActivationMetadata(final String agentGroup,
    		   final String agentInstanceID,
    		   final String activationID) throws MetaDataPersistenceException 
    {
           return performOperation(agentGroup, agentInstanceID, activationID, "insert");
    }
    
    @Override
	public boolean deleteActivationMetadata(final String agentGroup,
			final String agentInstanceID, final String activationID)throws MetaDataPersistenceException 
	{
          return performOperation(agentGroup, agentInstanceID, activationID, "delete");
	}
	
	/**
	 * Method to perform insert/delete operations based on method parameter
	 * @param agentGroup
	 * @param agentInstanceID
	 * @param activationID
	 * @param operation
	 * @return
	 * @throws MetaDataPersistenceException
	 */
	private boolean performOperation(final String agentGroup,
			final String agentInstanceID, final String activationID,final String operation)throws MetaDataPersistenceException 
	{

		// Set only after executeUpdate returns, so a returned value is always true; failures leave
		// through the exception instead.
		boolean status = false;
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = CpiUtils.getConnection();
			String query = null;
			//preparing the insert/delete query based on operation parameter
			if(operation.equalsIgnoreCase("insert")){
				query = CPI_AGENT_ACTIVATION_METADATA_INSERT_QRY;
			}else{
				query = CPI_AGENT_ACTIVATION_METADATA_DELETE_QRY;
			}
			if(LOGGER.isLoggable(Level.INFO)){
				LOGGER.log(Level.INFO, query);
			}
			
			//preparing the statement and setting the values

			pstmt = conn.prepareStatement(query);
			// Binding order must match the placeholders in both queries: group first, instance ID
			// second, activation ID third.
			pstmt.setString(1, agentGroup);
			pstmt.setString(2, agentInstanceID);
			pstmt.setString(3, activationID);
			pstmt.executeUpdate();
			pstmt.close();
			status = true;
		} catch (Exception e) {
			throw new MetaDataPersistenceException("Error encountered during ["+ operation +"] operation of activation metadata", e);
		} finally {
			safeCloseStatement(pstmt);
			safeCloseConnection(conn);
		}

		return status;
	}

	
	/**
	 * Close errors are swallowed so that cleanup in the finally block never replaces an exception
	 * already being thrown.
	 */
	private void safeCloseConnection(final Connection conn) {
		if(conn != null)
		{
			try {
				conn.close();
			} catch (SQLException e) {
				//Ignore
			}
		}
	}
	
	private void safeCloseStatement(final PreparedStatement ps) {
		if(ps != null)
		{
			try {
				ps.close();
			} catch (SQLException e) {
				//Ignore
			}
		}
	}
	
}
