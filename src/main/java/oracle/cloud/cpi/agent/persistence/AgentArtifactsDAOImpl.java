/*
 * Stores each endpoint's activation artifact zip as a binary column in the activation table, and
 * turns stored rows back into local zip files or metadata beans. Every public method opens its own
 * connection through CpiUtils.getConnection and runs SQL strings declared on AgentArtifactsDAO.
 * Each closes its result set, statement and connection in a finally block through the three quiet
 * close helpers at the end of the class. The two write methods commit their own work. Callers pass
 * the group, flow and endpoint keys in the context's property map, and most failures reach them
 * wrapped in AgentArtifactsPersistenceException.
 */
package oracle.cloud.cpi.agent.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

import oracle.cloud.adapter.common.api.util.CommonUtils;
import oracle.cloud.connectivity.rest.AgentArtifactsResourceBean;
import oracle.cloud.cpi.agent.services.repository.AgentArtifactsContext;
import oracle.cloud.cpi.agent.util.CpiUtils;

/**
 * This class stores/retrieves agent activation artifacts into database as a binary stream
 *
 */
public class AgentArtifactsDAOImpl implements AgentArtifactsDAO {
    /**
     * Every message in this class is logged at INFO behind an isLoggable check, so the map and SQL
     * text are not formatted when INFO is off.
     */
    private static final Logger LOGGER = Logger.getLogger(AgentArtifactsDAOImpl.class.getName());

	/**
	 * Replaces the stored artifact for one group, flow and endpoint on a single connection. It
	 * counts the matching rows, deletes them when the count is above zero, then inserts one new
	 * row with a fresh activation ID, status ACTIVATED and the zip bytes. The delete and insert
	 * are committed together, and the new ID is returned.
	 */
	@Override
    /**
     * This method saves agent activation artifacts into database as a binary stream
     *
     * @param agentArtifactsContext
     * @throws AgentArtifactsPersistenceException
     */
    public String saveArtifacts(AgentArtifactsContext agentArtifactsContext)
    throws AgentArtifactsPersistenceException {
        Map<String, String> artifactsMap = null;
        String agentGroupName              = null;
        String compositeName               = null;
        String direction                   = null;
        String endpointName                = null;
        String artifactFilePath            = null;
        String status                      = "ACTIVATED";
        PreparedStatement pstmt            = null;
        FileInputStream inputFileInputStream = null;
        ResultSet rsFlow                   = null;
        int countRecords                   = 0;
        Connection conn                    = null;

        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, "Saving activation artifacts to the agent repo.");
        }

    try {
            // getAgentProps must return a HashMap, or this cast throws ClassCastException, which
            // the catch below does not handle.
            artifactsMap = (HashMap<String, String>) agentArtifactsContext.getAgentProps();
            agentGroupName = artifactsMap.get("AGENT_GROUP");
            compositeName = artifactsMap.get("COMPOSITE_NAME");
            // DIRECTION must be present, because a null value throws NullPointerException here.
            // For example, "I" or "i" is stored as inbound, while "O", "x" or "" are all stored as
            // outbound.
            direction = artifactsMap.get("DIRECTION").equalsIgnoreCase("I")
                                ? "inbound"
                                : "outbound";
            endpointName = artifactsMap.get("ENDPOINT_NAME");

            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "Context Params [{0}]", artifactsMap);
            }

            artifactFilePath = artifactsMap.get("ARTIFACTS_ZIP_PATH");

            // The connection is opened before the path check, so a missing zip path still reaches
            // the finally block, which closes the connection.
            conn = CpiUtils.getConnection();

            if (artifactFilePath != null) {
                File inputBinaryFile = new File(artifactFilePath);
                // The file is opened before any SQL runs, so a missing file fails as
                // FileNotFoundException, an IOException, before anything is deleted.
                inputFileInputStream = new FileInputStream(inputBinaryFile);

                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, AgentArtifactsDAO.CPI_AGENT_FLOWS_COUNT_QRY);
                }

                pstmt = conn.prepareStatement(AgentArtifactsDAO.CPI_AGENT_FLOWS_COUNT_QRY);
                pstmt.setString(1, agentGroupName);
                pstmt.setString(2, compositeName);
                pstmt.setString(3, endpointName);
                rsFlow = pstmt.executeQuery();

                // COUNT(*) returns exactly one row, so the else case cannot happen in practice and
                // countRecords only stays 0 when nothing matches.
                if (rsFlow.next()) {
                    countRecords = rsFlow.getInt("TOTAL_RECORDS");
                }

                // The count statement is closed here because pstmt is reused next, and the finally
                // block closes only the last statement assigned to it.
                pstmt.close();

                // When the count is above zero, the delete removes every row for the key. For
                // example, a count of 2 deletes both rows, and the single insert below takes their
                // place.
                if (countRecords > 0) {
                    if (LOGGER.isLoggable(Level.INFO)) {
                        LOGGER.log(Level.INFO, AgentArtifactsDAO.CPI_AGENT_ENDPT_DELETE_QRY);
                    }

                    pstmt = conn.prepareStatement(AgentArtifactsDAO.CPI_AGENT_ENDPT_DELETE_QRY);
                    pstmt.setString(1, agentGroupName);
                    pstmt.setString(2, compositeName);
                    pstmt.setString(3, endpointName);
                    pstmt.executeUpdate();
                    pstmt.close();
                }

                // The ID is generated in Java as a random UUID string, so saving the same endpoint
                // again yields a different activation ID each time.
                String activationID = UUID.randomUUID().toString();
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, AgentArtifactsDAO.CPI_AGENT_FLOWS_INSERT_QRY);
                }

                pstmt = conn.prepareStatement(AgentArtifactsDAO.CPI_AGENT_FLOWS_INSERT_QRY);
                pstmt.setString(1, activationID);
                pstmt.setString(2, agentGroupName);
                pstmt.setString(3, compositeName);
                pstmt.setString(4, endpointName);
                pstmt.setString(5, status);
                pstmt.setString(6, direction);
                // The declared length is the file size narrowed to int. The driver reads the
                // stream during executeUpdate, so the stream has to stay open until that call
                // returns.
                pstmt.setBinaryStream(7, inputFileInputStream, (int) inputBinaryFile.length());
                pstmt.executeUpdate();
                inputFileInputStream.close();
                // The delete and insert become visible together at commit. If the insert fails,
                // the rollback in the catch also undoes the delete.
                conn.commit();
                return activationID;
            } else {
                // This exception is not one of the three caught types, so it skips the rollback
                // and propagates directly. Nothing has been written at this point.
                throw new AgentArtifactsPersistenceException("Missing agent activation artifacts zip. Cannot process");
            }
        } catch (IOException | SQLException | NamingException e) {
            // A failure during rollback is swallowed, so the caller sees the original IO, SQL or
            // naming error as the cause.
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException ignore) {
            }
            throw new AgentArtifactsPersistenceException("Error occurred during persistence of agent activation artifacts to repo", e);
        } finally {
            // The stream may already be closed at this point. Closing a FileInputStream a second
            // time has no effect.
            try {
                if (inputFileInputStream != null) {
                    inputFileInputStream.close();
                }
            } catch (IOException ignore) {
            }
            safeCloseResultSet(rsFlow);
            safeCloseStatement(pstmt);
            safeCloseConnection(conn);
        }
    }

	/**
	 * Deletes every row for the group and flow, across all endpoints and directions, and commits.
	 * Because any Exception is caught and wrapped, this method either returns true or throws. It
	 * returns true even when no rows matched.
	 */
	@Override
    /**
     * This method deletes agent activation artifact from the database
     *
     * @param agentArtifactsContext
     * @throws AgentArtifactsPersistenceException
     */
    public boolean deleteArtifacts(AgentArtifactsContext agentArtifactsContext)
    throws AgentArtifactsPersistenceException {
        boolean deletionStatus                 = false;
        Connection conn                        = null;
        PreparedStatement pstmt                = null;
        String agentGrpName                    = null;
        String compositeName                   = null;
        HashMap<String, String> artifactsMap = null;
    try {
            artifactsMap = (HashMap<String, String>) agentArtifactsContext.getAgentProps();
            agentGrpName = artifactsMap.get("AGENT_GROUP");
            compositeName = artifactsMap.get("COMPOSITE_NAME");

            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "Deleting artifacts. Context Params [{0}]", artifactsMap);
            }

            conn = CpiUtils.getConnection();

            pstmt = conn.prepareStatement(AgentArtifactsDAO.CPI_AGENT_FLOWS_DELETE_QRY);
            pstmt.setString(1, agentGrpName);
            pstmt.setString(2, compositeName);
            // The update count is not checked, so deleting zero rows still counts as success.
            pstmt.executeUpdate();
            pstmt.close();
            conn.commit();
            deletionStatus = true;
        } catch (Exception e) {
            throw new AgentArtifactsPersistenceException("Error during deletion of activation artifacts from agent repo", e);
        } finally {
            safeCloseStatement(pstmt);
            safeCloseConnection(conn);
        }

        return deletionStatus;
    }

	/**
	 * Writes the artifact of the given activation ID to a zip file named after the ID in the tmp
	 * folder, and returns that file. If no row matches, it returns null and writes no file. The
	 * file name is passed through CommonUtils.getValidString before it is resolved against the
	 * folder.
	 */
	@Override
    /**
     * This method returns a file handle of the agent activation artifact given
     * an activation ID
     *
     * @param activationID
     * @return File Handle
     * @throws AgentArtifactsPersistenceException
     */
    public File getArtifacts(String activationID)
    throws AgentArtifactsPersistenceException {
        String localFolderPath             = "/tmp/agent_artifacts/";
        FileOutputStream outputFileOutputStream = null;
        PreparedStatement pstmt            = null;
        ResultSet rsetFlow                 = null;
        File outputBinaryFile              = null;
        Connection conn                    = null;

    try {
            /**
             * Create tmp folder on the ics file system
             */
            File tmpDir = CommonUtils.getICSTmpDir("agent_artifacts");

            // When CommonUtils.getICSTmpDir gives no folder, the fixed /tmp/agent_artifacts/ path
            // is used instead.
            if (tmpDir == null) {
                tmpDir = new File(localFolderPath);
            }

            if (!tmpDir.exists()) {
                // mkdir creates only the last folder level and its result is ignored. If a parent
                // is missing, the later FileOutputStream fails and that IOException is wrapped.
                tmpDir.mkdir();
            }

            conn = CpiUtils.getConnection();
            pstmt = conn.prepareStatement(AgentArtifactsDAO.CPI_AGENT_ARTIFACTS_ACTID_QRY);
            pstmt.setString(1, activationID);
            rsetFlow = pstmt.executeQuery();

            while (rsetFlow.next()) {
                // Each row's ID equals the queried one, so if several rows matched, each rewrites
                // the same file and the last row's bytes remain.
                activationID = rsetFlow.getString("ACTIVATION_ID");

                outputBinaryFile = tmpDir.toPath().resolve(CommonUtils.getValidString(
                            activationID + ".zip")).toFile();
                outputFileOutputStream = new FileOutputStream(outputBinaryFile);
                InputStream is = rsetFlow.getBinaryStream("ARTIFACTS");
                byte[] buffer  = new byte[1024];

                // The blob is copied in 1024-byte chunks, and the loop ends when read returns -1
                // at the end of the stream.
                for (int readbytes = is.read(buffer); readbytes > 0;
                     readbytes = is.read(buffer)) {
                    outputFileOutputStream.write(buffer, 0, readbytes);
                }

                // Both streams are closed inside the loop, so each row's file is complete before
                // the next row is read.
                is.close();
                outputFileOutputStream.close();
            }
        } catch (IOException | NamingException | SQLException e) {
            throw new AgentArtifactsPersistenceException("Exception while reading/compressing the agent activation artifacts", e);
        } finally {
            safeCloseResultSet(rsetFlow);
            safeCloseStatement(pstmt);
            safeCloseConnection(conn);
        }

        return outputBinaryFile;
    }

	/**
	 * Builds one bean per row for the group without reading the blob column, ordered by flow,
	 * direction and endpoint. The agent group on each bean comes from the argument, not from the
	 * row. An unknown group gives an empty list.
	 */
	@Override
    /**
     * This method returns all the activations metadata for a given endpoint agent group.
     *
     * @param groupName
     * @return List of artifact bean
     * @throws AgentArtifactsPersistenceException
     */
    public List<AgentArtifactsResourceBean> getArtifactsMetadata(String groupName)
    throws AgentArtifactsPersistenceException {
        String flowName                                      = null;
        String direction                                     = null;
        String endpointName                                  = null;
        AgentArtifactsResourceBean artifactResource = null;
        List<AgentArtifactsResourceBean> artifactResources = new ArrayList<>();
        Connection conn                                      = null;
        PreparedStatement pstmt                              = null;
        ResultSet rsetFlow                                   = null;

        try {
            conn = CpiUtils.getConnection();
            pstmt = conn.prepareStatement(AgentArtifactsDAO.CPI_AGENT_ACTIVATION_MD_QRY);
            pstmt.setString(1, groupName);
            rsetFlow = pstmt.executeQuery();

            while (rsetFlow.next()) {
                String activationID = rsetFlow.getString("ACTIVATION_ID");
                flowName = rsetFlow.getString("FLOW_NAME");
                endpointName = rsetFlow.getString("ENDPOINT_NAME");
                direction = rsetFlow.getString("DIRECTION");
                artifactResource = new AgentArtifactsResourceBean();
                artifactResource.setAgentGroup(groupName);
                artifactResource.setActivationID(activationID);
                artifactResource.setFlowName(flowName);
                artifactResource.setEndpoint(endpointName);
                artifactResource.setDirection(direction);
                artifactResources.add(artifactResource);
            }
        } catch (SQLException e) {
            if(e.getErrorCode() == 942) { //ORA-00942: table or view does not exist
                // A missing table therefore reads the same as a group with no activations: an
                // empty list comes back instead of an exception.
                return artifactResources;
            }
            throw new AgentArtifactsPersistenceException("SQL Exception while fetching the agent activation artifacts metadata", e);
        } catch (NamingException e) {
            throw new AgentArtifactsPersistenceException("Exception while fetching the agent activation artifacts metadata", e);
        } finally {
            safeCloseResultSet(rsetFlow);
            safeCloseStatement(pstmt);
            safeCloseConnection(conn);
        }

        return artifactResources;
    }

	/**
	 * Bundles every artifact of one group into /tmp/agent_artifacts/<group>.zip and returns that
	 * file, or null if the group has no rows. Each blob is written to a temporary
	 * <activationId>.zip and copied into the root of the group archive. The temporary file is then
	 * deleted. AGENT_GROUP must be non-null, because Paths.get throws NullPointerException on a
	 * null part.
	 */
	@Override
    /**
     * This method returns a zip file containing all the activation artifacts
     * for a given agent group
     *
     * @param agentArtifactsContext
     * @return File Handle
     * @throws AgentArtifactsPersistenceException
     */
    public File getArtifacts(AgentArtifactsContext agentArtifactsContext)
    throws AgentArtifactsPersistenceException {
        String localFolderPath                 = "/tmp/agent_artifacts/";
        Map<String, String> artifactsMap = (HashMap<String, String>) agentArtifactsContext.getAgentProps();
        String agentGrpName                    = artifactsMap.get("AGENT_GROUP");
        FileOutputStream outputFileOutputStream = null;
        PreparedStatement pstmt                = null;
        ResultSet rsetFlow                     = null;
        Connection conn                        = null;
        FileSystem zipfs                       = null;
        File zipFile                           = null;
        int count                              = 0;

        try {
            /*
             * Create Agent Group ZIP
             */
            conn = CpiUtils.getConnection();
            pstmt = conn.prepareStatement(AgentArtifactsDAO.CPI_AGENT_ARTIFACTS_QRY);
            pstmt.setString(1, agentGrpName);
            rsetFlow = pstmt.executeQuery();

            Path baseFolder = Paths.get(localFolderPath).toAbsolutePath().normalize();
            Path zipBasePath = Paths.get(localFolderPath, agentGrpName).toAbsolutePath().normalize();
            // The group name may not leave or equal the base folder. For example, "east" becomes
            // /tmp/agent_artifacts/east and passes, "../x" normalizes to /tmp/x and is rejected,
            // and "" equals the base and is rejected. The rejection is thrown before any zip is
            // opened and is not one of the caught types.
            if (!zipBasePath.startsWith(baseFolder) || zipBasePath.equals(baseFolder)) {
                throw new AgentArtifactsPersistenceException("Invalid agent group name: " + agentGrpName);
            }
            String zipFilePath = Paths.get(localFolderPath, agentGrpName).toString();
            // For group "east" this gives jar:file:/tmp/agent_artifacts/east.zip. The "create"
            // entry in env lets the zip file system provider create the archive when it is absent.
            URI agentGrpUri = URI.create("jar:file:" + zipFilePath + ".zip");
            Map<String, String> env = new HashMap<>();
            env.put("create", "true");

            /**
             * If an existing zip exists then delete and create a new one
             */
            zipFile = new File(zipFilePath + ".zip");

            if (!zipFile.exists()) {
                zipfs = FileSystems.newFileSystem(agentGrpUri, env);
            } else {
                // An existing archive is deleted before the file system is opened, so entries from
                // an earlier call do not carry over into the new archive.
                zipFile.delete();
                zipfs = FileSystems.newFileSystem(agentGrpUri, env);
            }

            while (rsetFlow.next()) {
                count++;
                String activationID = rsetFlow.getString("ACTIVATION_ID");

                // The temporary file sits directly under the base folder and is named after the
                // activation ID. That name becomes the entry name inside the group archive.
                File outputBinaryFile = new File(CommonUtils.getValidString(
                            localFolderPath + activationID + ".zip"));
                outputFileOutputStream = new FileOutputStream(outputBinaryFile);
                InputStream is = rsetFlow.getBinaryStream("ARTIFACTS");
                byte[] buffer  = new byte[1024];

                for (int readbytes = is.read(buffer); readbytes > 0;
                     readbytes = is.read(buffer)) {
                    outputFileOutputStream.write(buffer, 0, readbytes);
                }

                is.close();
                // FileOutputStream is unbuffered, so every byte written is already in the file
                // when Files.copy reads it, even though the stream is closed only afterwards.
                // REPLACE_EXISTING makes a repeated activation ID overwrite its earlier entry.
                Files.copy(Paths.get(outputBinaryFile.getAbsolutePath()),
                           zipfs.getPath(outputBinaryFile.getName()),
                           StandardCopyOption.REPLACE_EXISTING);
                outputFileOutputStream.close();
                Files.delete(Paths.get(outputBinaryFile.getAbsolutePath()));
            }

            /**
             * If the count is 0 then no records correspond to the agent group
             * . Delete the zip file
             */
            if (count == 0) {
                // With no rows, the archive path is deleted and null is returned, which tells the
                // caller the group has no activations.
                zipFile.delete();
                zipFile = null;
            }
        } catch (IOException | NamingException | SQLException e) {
            throw new AgentArtifactsPersistenceException("Exception while reading/compressing the agent activation artifacts", e);
        } finally {
            try {
                if (zipfs != null) {
                    // Closing the zip file system writes its entries to the archive on disk. This
                    // finally block runs before the caller receives zipFile.
                    zipfs.close();
                }
            } catch (IOException ignore) {
            }
            safeCloseResultSet(rsetFlow);
            safeCloseStatement(pstmt);
            safeCloseConnection(conn);
        }

        return zipFile;
    }

    /**
     * Looks up the activation ID for one group, flow and endpoint, and returns the first matching
     * row's ID. It returns null when no row matches or when the table is missing (error 942).
     * COMPOSITE_NAME must be non-null, because startsWith runs outside the try block.
     */
    @Override
    /**
     * This method returns the activation ID for a given endpoint
     *
     * @param agentArtifactsContext
     * @return activationID
     * @throws AgentArtifactsPersistenceException
     */
    public String getActivationID(AgentArtifactsContext agentArtifactsContext)
            throws AgentArtifactsPersistenceException {
        Map<String, String> artifactsMap = (HashMap<String, String>) agentArtifactsContext.getAgentProps();
        String agentGroupName = artifactsMap.get("AGENT_GROUP");
        String compositeName = artifactsMap.get("COMPOSITE_NAME");
        String endpointName = artifactsMap.get("ENDPOINT_NAME");
        // The prefix is stripped before the lookup. For example, "oracleinternalicsOrders" is
        // looked up as the flow "Orders", while "Orders" is used unchanged.
        if(compositeName.startsWith("oracleinternalics")){
            compositeName = compositeName.substring("oracleinternalics".length());
        }

        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, "Context Params [{0}:::{1}:::{2}]",
                    new String[]{agentGroupName, compositeName, endpointName});
        }

        Connection conn                    = null;
        PreparedStatement pstmt            = null;
        ResultSet resultActID = null;
        String activationID = null;
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO, AgentArtifactsDAO.CPI_AGENT_FLOWS_COUNT_QRY);
        }
        try {
            conn = CpiUtils.getConnection();
            pstmt = conn.prepareStatement(AgentArtifactsDAO.CPI_AGENT_ACTIVATION_ID_QRY);
            pstmt.setString(1, agentGroupName);
            pstmt.setString(2, compositeName);
            pstmt.setString(3, endpointName);
            resultActID = pstmt.executeQuery();

            // Only the first row is read. Any further rows for the same key are ignored.
            if (resultActID.next()) {
                activationID = resultActID.getString("ACTIVATION_ID");
            }

            // Closing the statement also closes its current result set under JDBC rules, so the
            // later close calls in finally have nothing left to do.
            pstmt.close();
            return activationID;
        } catch (SQLException e) {
            if(e.getErrorCode() == 942) { //ORA-00942: table or view does not exist
                return null;
            }
            throw new AgentArtifactsPersistenceException("SQL Exception while fetching ActivationId", e);
        } catch (NamingException e) {
            throw new AgentArtifactsPersistenceException("Exception while fetching ActivationId", e);
        } finally {
            safeCloseStatement(pstmt);
            safeCloseResultSet(resultActID);
            safeCloseConnection(conn);
        }
    }

    /**
     * A null connection is skipped and a close failure is swallowed, so cleanup never replaces the
     * method's result or the exception already in flight.
     */
    private void safeCloseConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ignore) {
            }
        }
    }

    /**
     * This follows the same rule as safeCloseConnection for statements. It may receive a statement
     * that was already closed in the try block.
     */
    private void safeCloseStatement(PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException ignore) {
            }
        }
    }

    /**
     * This follows the same rule for result sets. Callers pass null when the query never ran.
     */
    private void safeCloseResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException ignore) {
            }
        }
    }
}
