package oracle.cloud.cpi.agent.persistence;

import java.io.File;
import java.util.List;

import oracle.cloud.connectivity.rest.AgentArtifactsResourceBean;
import oracle.cloud.cpi.agent.services.repository.AgentArtifactsContext;

/**
 * Interface definition of the Agent Persistence Services
 *
 */
public interface AgentArtifactsDAO {
    /**
     * Counts rows for one group, flow and endpoint. saveArtifacts runs the endpoint delete only
     * when this count is above zero.
     */
    final static String CPI_AGENT_FLOWS_COUNT_QRY="SELECT COUNT(*) AS TOTAL_RECORDS FROM CAG_ACTIVATION_SRV_TBL WHERE AGENT_GROUP_NAME =? "+
            " AND  FLOW_NAME = ? AND ENDPOINT_NAME = ? ";
    final static String CPI_AGENT_ACTIVATION_ID_QRY=""
            + "SELECT ACTIVATION_ID FROM CAG_ACTIVATION_SRV_TBL WHERE AGENT_GROUP_NAME =? "+
            " AND  FLOW_NAME = ? AND ENDPOINT_NAME = ? ";
	/**
	 * Removes one endpoint's row. saveArtifacts runs it before the insert, so each group, flow and
	 * endpoint keeps at most one row.
	 */
	final static String CPI_AGENT_ENDPT_DELETE_QRY="DELETE FROM CAG_ACTIVATION_SRV_TBL WHERE "+ 
											"AGENT_GROUP_NAME = ? "+
                                            " AND  FLOW_NAME = ? AND ENDPOINT_NAME = ? ";
	final static String CPI_AGENT_FLOWS_INSERT_QRY="INSERT INTO CAG_ACTIVATION_SRV_TBL "+
                "(ACTIVATION_ID,AGENT_GROUP_NAME,FLOW_NAME,ENDPOINT_NAME,STATUS,DIRECTION,ARTIFACTS) VALUES (?,?,?,?,?,?,?)";
	/**
	 * Removes the rows of every endpoint of a flow in the group, unlike the endpoint delete above.
	 */
	final static String CPI_AGENT_FLOWS_DELETE_QRY="DELETE FROM CAG_ACTIVATION_SRV_TBL WHERE "+
			                            "AGENT_GROUP_NAME = ? "+
	                                    " AND  FLOW_NAME = ? ";
	final static String CPI_AGENT_ARTIFACTS_QRY="SELECT ACTIVATION_ID,FLOW_NAME, DIRECTION, ENDPOINT_NAME,ARTIFACTS from CAG_ACTIVATION_SRV_TBL WHERE "+
                                            "AGENT_GROUP_NAME = ? ORDER BY FLOW_NAME,DIRECTION, ENDPOINT_NAME";
	/**
	 * Same rows and order as the artifacts query but without the ARTIFACTS column, so listing
	 * metadata never reads the binary.
	 */
	final static String CPI_AGENT_ACTIVATION_MD_QRY="SELECT ACTIVATION_ID, FLOW_NAME, DIRECTION, ENDPOINT_NAME from CAG_ACTIVATION_SRV_TBL WHERE "+
                                              "AGENT_GROUP_NAME = ? "+
											" ORDER BY FLOW_NAME,DIRECTION, ENDPOINT_NAME";
    final static String CPI_AGENT_ACTIVATION_SEQ_QRY="SELECT agent_activation_seq.nextval AS activationID from dual";
    /**
     * Looked up by the random UUID that saveArtifacts generates for each insert, so one row is
     * expected per ID.
     */
    final static String CPI_AGENT_ARTIFACTS_ACTID_QRY="SELECT ACTIVATION_ID, FLOW_NAME, DIRECTION, ENDPOINT_NAME,ARTIFACTS from CAG_ACTIVATION_SRV_TBL WHERE ACTIVATION_ID = ? " +
    " order by FLOW_NAME,DIRECTION, ENDPOINT_NAME";
    /**
	 * Method to save the Agent activation artifacts to the repository
	 * @param agentArtifactsContext
	 * @throws AgentArtifactsPersistenceException, if persistence fails
	 */
	String saveArtifacts(AgentArtifactsContext agentArtifactsContext) throws AgentArtifactsPersistenceException;
	/**
	 * Method to delete the Agent activation artifacts from the repository
	 * @param agentArtifactsContext
	 * @throws AgentArtifactsPersistenceException, if persistence fails
	 */
	boolean deleteArtifacts(final AgentArtifactsContext agentArtifactsContext) throws AgentArtifactsPersistenceException;
	
	/**
	 * Method to retrieve the Agent activation artifacts from the repository
	 * @param activationId activation ID
	 * @return Agent Activation Artifact
	 * @throws AgentArtifactsPersistenceException, if persistence fails
	 */
	File getArtifacts(String activationId) throws AgentArtifactsPersistenceException;
	
	/**
	 * Method to retrieve the metadata of the agent activation artifacts from the repository
	 * @param groupName Agent Group
	 * @return List of Activation resource bean
	 * @throws AgentArtifactsPersistenceException, if persistence fails
	 */
	List<AgentArtifactsResourceBean> getArtifactsMetadata(String groupName) throws AgentArtifactsPersistenceException;
	
	/**
	 * Method to retrieve the Agent activation artifacts for the agent group from the repository
	 * @param agentArtifactsContext
	 * @throws AgentArtifactsPersistenceException, if persistence fails
	 */
    File getArtifacts(final AgentArtifactsContext agentArtifactsContext) throws AgentArtifactsPersistenceException;

    /**
     * Returns null when no row matches the group, flow and endpoint.
     */
    String getActivationID(final AgentArtifactsContext agentArtifactsContext) throws AgentArtifactsPersistenceException;
}
