/*
 * Collects rotated agent log files and uploads them as one zip. Each run moves files from
 * agenthome/tmp into agenthome/logs/tmp, then zips the ".log" files into
 * agenthome/logs/uploadlogs.zip. The zip is posted as an octet stream with namespace and instance
 * headers. The temp directory is emptied after zipping and the zip is deleted after the upload
 * attempt, whatever the outcome; failures are logged as warnings quoting the scheduler's interval.
 */
package oracle.cloud.cpi.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import oracle.cloud.cpi.agent.transport.util.AgentJerseyClientWrapper;
import oracle.cloud.cpi.agent.util.CpiUtils;

public class UploadLogsService implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(UploadLogsService.class.getName());
    /**
     * Resolved against the working directory when the service is constructed.
     */
    private Path logDirPath = Paths.get("agenthome", "logs").toAbsolutePath();

    public UploadLogsService() {
    }

    @Override
    public void run() {
        // Declared outside the try so the finally block can delete the zip even when the upload
        // throws.
        File logZipFile = null;
        try {
            logZipFile = zipAgentLogs();
            if (logZipFile != null) {
                uploadLogs(logZipFile);
                LOGGER.log(Level.FINEST, "Agent log upload activity is completed successfully."); // NOI18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Log uploader service failed with {0}. Log upload will be attempted again after {1} mins.", new Object[]{e.getMessage(), UploadLogsServiceScheduler.uploadLogScheduleInterval});
        } finally {
            try {
                if (logZipFile != null) {
                    // Deletion errors are swallowed so they cannot replace the upload outcome.
                    Files.deleteIfExists(logZipFile.toPath());
                }
            } catch (Exception e) {
                // ignore the exception
            }

        }
    }

    private void uploadLogs(File logsZip) throws Exception {

        AgentJerseyClientWrapper clientWrapper = new AgentJerseyClientWrapper();
        // Uses CpiUtils.getUsername and getPassword rather than the app-ID credentials used by
        // SyncService.
        clientWrapper.setUsernamePassword(CpiUtils.getUsername(), CpiUtils.getPassword());

        Client jaxrsClient = clientWrapper.getClient();
        // The stream is closed by try-with-resources and the client wrapper by finally, in that
        // order.
        try (InputStream fileInStream = new FileInputStream(logsZip)) {
            Response clientResponse = jaxrsClient
                    .target(getLogUploadRestResourceURI())
                    .request(MediaType.APPLICATION_OCTET_STREAM_TYPE)
                    .header("namespace", CpiUtils.getNamespace())
                    .header("agentInstanceId", CpiUtils.getAgentInstanceId())
                    .post(Entity.entity(fileInStream, MediaType.APPLICATION_OCTET_STREAM_TYPE));

            // Only 200 counts as success; e.g. 204 or 500 becomes an exception with the message
            // "status : body", which run logs.
            if (clientResponse.getStatus() != 200) {
                String errMsg = MessageFormat.format("{0} : {1}", clientResponse.getStatus(), clientResponse.readEntity(String.class)); // NOI18N
                throw new Exception(errMsg);
            }
        } finally {
            clientWrapper.close();
        }
    }

    private String getLogUploadRestResourceURI() {
        String baseUri = CpiUtils.getConfigurationProperty("icsRESTBaseURI");
        // Appends a fixed path to the configured base, giving
        // "<base>/ccapi/agent/v1/monitoring/logs/upload"; a missing property throws here and is
        // caught in run.
        return baseUri.concat("/ccapi/agent/")
                .concat("v1/monitoring/logs/upload");
    }

    private File zipAgentLogs() throws Exception {
        Path logTmpDirPath = Paths.get("agenthome", "logs", "tmp").toAbsolutePath();
        Path uploadLogDirPath = Paths.get("agenthome", "tmp").toAbsolutePath();
        List<Path> filesToMoveList = null;
        // Skips names ending in "0.log", e.g. "agent0.log", and ".log.lck" lock files; everything
        // else, e.g. "agent1.log", is moved. A missing source directory makes Files.list throw.
        try (Stream<Path> filesToMove = Files.list(uploadLogDirPath)
                .filter(p -> !p.getFileName().toString().endsWith("0.log") && !p.getFileName().toString().endsWith(".log.lck"))) {
            filesToMoveList = filesToMove.collect(Collectors.toList());
        }
        // When nothing is left to move, returns null so run skips the upload.
        if (filesToMoveList.size() != 0) {
            Path logTempDir = logDirPath.resolve("tmp");
            try {
                // The directory must exist before Files.move, which does not create parents.
                Files.createDirectories(logTempDir);
            } catch (IOException exp) {
                LOGGER.log(Level.WARNING, "Unable to create tmp dir due to " + exp.getMessage());
                throw exp;
            }
            for (Path path : filesToMoveList) {
                // No REPLACE_EXISTING, so a leftover file of the same name in the temp directory
                // makes the move throw.
                Files.move(path, logTmpDirPath.resolve(path.getFileName().toString()));
            }
            List<Path> uploadLogFileList = null;
            // Only ".log" files are zipped; other moved files are deleted by cleanupTempFiles
            // without being uploaded.
            try (Stream<Path> filePaths = Files.list(logTmpDirPath).filter(p -> p.getFileName().toString().endsWith(".log"))) {
                uploadLogFileList = filePaths.collect(Collectors.toList());
            }
            Path logsZip = Paths.get("agenthome", "logs", "uploadlogs.zip").toAbsolutePath();
            // With "create" the zip provider opens an existing archive instead of replacing it, so
            // the old zip is removed first.
            Files.deleteIfExists(logsZip);
            Map<String, String> env = new HashMap<>();
            env.put("create", "true");
            // locate file system by using the syntax 
            // defined in java.net.JarURLConnection
            URI uri = URI.create("jar:" + logsZip.normalize().toUri().toURL().toString());
            try ( FileSystem zipfs = FileSystems.newFileSystem(uri, env)) {
                for (Path path : uploadLogFileList) {
                    // Entries sit flat at the archive root under each file's own name.
                    Path pathInZipfile = zipfs.getPath("/" + path.getFileName().toString());
                    Files.copy(path, pathInZipfile,
                            StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // The zip filesystem is closed, and so written out, before this cleanup runs;
                // cleanup also runs when copying fails.
                cleanupTempFiles(logTmpDirPath);
            }

            return logsZip.toFile();
        }
        return null;
    }

    /**
     * Deletes each entry, then the directory itself; any failure is only logged at FINE.
     */
    private void cleanupTempFiles(Path logTmpDirPath) {
        try {
            List<Path> pathsToDelete;
            try (Stream<Path> pathsStream = Files.list(logTmpDirPath)) {
                pathsToDelete = pathsStream.collect(Collectors.toList());
            }
            for (Path path : pathsToDelete) {
                Files.deleteIfExists(path);
            }
            Files.deleteIfExists(logTmpDirPath);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Not able to deleted temp log files." + e.getMessage());
        }
    }
}
