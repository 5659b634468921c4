/*
 * Keeps java.util.logging settings in step with the configuration file named by the
 * java.util.logging.config.file system property, without a restart. run() loads the file once,
 * then watches the file's directory for modify events and blocks in a loop, reloading whenever an
 * event names that file. Each reload also resets the alerter and auditor singletons and, when
 * enableLogUpload is set, adds a rotating file handler to the root logger. stop() is called from
 * another thread: it clears the loop flag and closes the watch service so the blocked loop can
 * end.
 */
package oracle.cloud.cpi.agent;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.alert.JDKLoggerAlerter;
import oracle.cloud.cpi.agent.audit.JDKLoggerAuditor;

/**
 * Agent Logger Watch Service to handle logging properties changes dynamically.
 *
 */
public class AgentLoggerWatchService implements Runnable{
    
    private static final Logger LOGGER = Logger.getLogger(AgentLoggerWatchService.class.getName());
    /**
     * Created only inside the watch loop setup, so it stays null if the property is missing;
     * stop() then only clears the flag.
     */
    private WatchService watchService;

    /**
     * Volatile because stop() writes it on the caller's thread while the watcher thread reads it
     * on each pass of the loop.
     */
    private volatile boolean connectedFlag = true;


    @Override
    public void run() {
        try {
            // Returns only when the loop ends, either after stop() or when the watch key can no
            // longer be reset.
            this.setupAgentLoggerWatchService();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error encountered during Agent Logger Watch Service execution." + e.getMessage());
        }
    }
    
    public void stop() {
        try {
            // The flag is cleared before closing so that, when take() then fails on the closed
            // service, the loop sees false and exits.
            connectedFlag = false;
            if (watchService != null) {
                watchService.close();
            }
        } catch (Exception e) {
            //Do nothing, Shutdown
        }        
    }
    
    /**
     * @return Log Configuration file path
     */
    private String getAgentLoggerConfigFile() {
        // Null when the JVM was started without this property, which disables the watcher
        // entirely.
        return System.getProperty("java.util.logging.config.file");
    }
    
    /**
     * Start the Agent Log Watch Service.    
     * @throws IOException IOException
     */
    private void setupAgentLoggerWatchService() throws IOException{        
        String agentLogConfigFilePath = getAgentLoggerConfigFile();
        
        // A missing property means there is no file to watch, so the thread just ends after
        // logging.
        if(agentLogConfigFilePath == null){ //safety check
            LOGGER.log(Level.SEVERE, "Unable to locate logger configuration file logging.properties." + agentLogConfigFilePath +" is not a valid location."
            + "AgentLoggerWatchService can't be started.");
            return;
        }
        
        Path path = Paths.get(agentLogConfigFilePath);
        
        // The watch API registers directories, not files, so the parent directory is watched and
        // events are matched by file name; toAbsolutePath is needed because a bare name such as
        // logging.properties has no parent of its own.
        String configFileName = path.getFileName().toString();
        String dirPath = path.toAbsolutePath().getParent().toString(); 
        // Loads once up front so the alerter, auditor and upload handler are set even if the file
        // is never edited.
        this.readConfiguration();
        this.startLogConfigWatcher(dirPath, configFileName); 
    }  
    
    /**
     * Start Connectivity Agent Log Watcher
     * @param dirPath Configuration File location
     * @param configFileName Configuration File Name
     * @throws IOException IOException
     */
    private void startLogConfigWatcher(String dirPath, String configFileName) throws IOException{        
        this.watchService = FileSystems.getDefault().newWatchService();
        Path path = Paths.get(dirPath);
        // Only modify events are reported; a file that is deleted and recreated, or renamed into
        // place, does not trigger a reload.
        path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
        LOGGER.log(Level.INFO, "Agent Logger Watch Service Registered...");
        LOGGER.log(Level.INFO, "Agent Logger Watch Service Started...");
        
        WatchKey key = null;
        
        while (connectedFlag ) {
            try {
                key = this.watchService.take();
                // Events for any file in the same directory wake the loop; the context is the
                // changed entry's name relative to the directory, so comparing it with the file
                // name filters them. One save can produce several modify events and so several
                // reloads.
                WatchEvent<?>events[] = key.pollEvents().toArray(new WatchEvent<?>[0]);
                for (WatchEvent<?> event : events) { 
                    if(event.context().toString().equals(configFileName))
                        this.readConfiguration();
                }
                // The key must be reset to receive further events; false means it is no longer
                // valid, for example because the directory was removed or the service closed.
                boolean reset = key.reset();

                if(!reset){
                    LOGGER.log(Level.SEVERE, "Exiting...Error during Agent Logger Watch Service reset...");
                    break;
                }
            } catch (InterruptedException e1) {
                //Here intentionally
            } catch(Exception e) {
                // After stop(), take() fails on the closed service and lands here; the loop then
                // exits because the flag is already false.
                LOGGER.log(Level.SEVERE, "Error during Agent Logger Watch Service execution." +e.getMessage());
            }            
        }        
    }     
    
    /**
     * Read the dynamic changes made to the Log Configuration file.
     */
    private void readConfiguration() {
        try {
            LOGGER.log(Level.INFO, "Auto-updating agent log configurations. No restart needed.");
            // LogManager.readConfiguration resets every logger and removes their handlers before
            // applying the file, which is why the dependent resets and the upload handler are
            // redone after each reload.
            LogManager.getLogManager().readConfiguration();
            //Reset Notification Logger.
            JDKLoggerAlerter.getInstance().reset();
            //Reset Agent Auditor.
            JDKLoggerAuditor.getInstance().reset();
            // Boolean.getBoolean is true only when the system property enableLogUpload equals
            // "true", ignoring case.
            if(Boolean.getBoolean("enableLogUpload")) {
                setLoguploadLogger();
            }
        } catch (IOException io) {
            LOGGER.log(Level.SEVERE, "Error during LogManager readConfiguration " + io.getMessage());
        }
    }

    private void setLoguploadLogger() {
        // Resolved against the process working directory.
        Path tempFilePath = Paths.get(".", "agenthome", "tmp");
        try {
            if(!Files.exists(tempFilePath)) {
                // createDirectory creates only the last element, so this fails and upload logging
                // is skipped if ./agenthome does not exist.
                Files.createDirectory(tempFilePath);
            }
        } catch (Exception e1) {
           LOGGER.log(Level.WARNING, "Failed to create tmp directory. This will impact agent ability to upload logs to OIC. "+ e1.getMessage());
           return;
        }

        Logger logger = Logger.getLogger("");
        // %g is replaced by the rotation generation number, giving agent-uploadlog0.log,
        // agent-uploadlog1.log and so on.
        String pattern = Paths.get(".", "agenthome", "tmp", "agent-uploadlog%g.log").toAbsolutePath().normalize().toString();
        FileHandler handler = null;
        try {
            // Appends to existing files and rotates over at most 250 files of about 25000 bytes
            // each, so roughly 25000 × 250 = 6,250,000 bytes in total.
            handler = new FileHandler(pattern, 25000, 250, true);
            // Attached to the root logger so records from any logger that passes to its parents
            // reach the upload files.
            logger.addHandler(handler);
        } catch(Exception e1) {
            LOGGER.log(Level.WARNING, "Failed to create upload logger due to {0}.", e1.getMessage());
        }
    
    }
}
