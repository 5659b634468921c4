/*
 * Single entry point that creates and tears down the one CpiAgent for the process. Enum
 * construction makes sure an agent home is set. createCpiAgent builds the agent lazily and starts
 * its background work in order: plugin registration, endpoint activation thread, sync scheduler,
 * log configuration watcher and, optionally, log upload. destroyCpiAgent stops these, shuts the
 * agent down and clears it, so a later create builds a fresh one; both methods are synchronized on
 * the single instance.
 */
package oracle.cloud.cpi.agent;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.util.CpiUtils;

public enum CpiAgentFactory {

    /**
     * The only constant; the JVM creates it on first use of the enum, which runs init exactly
     * once.
     */
    INSTANCE;

    private static final Logger LOGGER = Logger.getLogger(CpiAgentFactory.class
            .getName());

    
    /*AgentLoggerWatchService Object */
    private AgentLoggerWatchService connectivityAgentLogWatchService = null;
    
    private CpiAgent cpiAgent;
    
    /**
     * Started with endpoint activation and stopped in destroyCpiAgent; a later create replaces it.
     */
    private SyncServiceScheduler syncServiceScheduler;
    private UploadLogsServiceScheduler uploadLogServiceScheduler;

    CpiAgentFactory() {
        init();
    }

    private void init() {
        String agentHome = CpiUtils.getAgentHome();
        if (agentHome == null) {
            Logger.getLogger(CpiAgentFactory.class.getName()).log(Level.INFO, "Property {0} not defined. Defaulting to {1} property.", new Object[]{"cloud.cpi.agent.home", "domain.home"});
            CpiUtils.setAgentHome();
        }
    }

    public synchronized CpiAgent createCpiAgent() {
        // Only the first call, or the first after destroyCpiAgent, builds an agent; later calls
        // return the same one.
        if (cpiAgent == null) {
            String agentInstance = CpiUtils.getAgentInstanceId();
            LOGGER.log(Level.INFO, "No existing agent instance found. Creating a new agent instance with id {0} for loader {1}.",
                new Object[]{
                    agentInstance,
                    Thread.currentThread().getContextClassLoader()});
            cpiAgent = new CpiAgentImpl(agentInstance);            
            // Activation and sync run on their own threads, so this method returns before
            // endpoints are active.
            activateOnPremisesEndpoints();
            startAgentLoggerWatchService();
            this.startUploadLogService();
        }

        return cpiAgent;
    }

    private void startUploadLogService() {
        // Enabled only when the system property enableLogUpload is "true", ignoring case, the same
        // switch the log watcher uses to add the upload handler.
        if(Boolean.getBoolean("enableLogUpload")) {
            this.uploadLogServiceScheduler = new UploadLogsServiceScheduler();
            uploadLogServiceScheduler.start();
            LOGGER.log(Level.INFO, "Started LogUpload Service..");
        }
    }
    
    public synchronized void destroyCpiAgent() {
        // Background services are stopped before the agent itself is shut down.
        if (connectivityAgentLogWatchService != null){
            connectivityAgentLogWatchService.stop();
        }
        if(syncServiceScheduler != null) {
            syncServiceScheduler.stop();
        }
        if(uploadLogServiceScheduler != null) {
            uploadLogServiceScheduler.stop();
        }
        if (cpiAgent != null) {
            ((CpiAgentLifecycle) cpiAgent).shutdown();
        }
        // Formatted even when no agent existed, in which case the message shows null.
        String logMsg = MessageFormat.format( "Agent instance {0} shutdown completed for loader {1}", cpiAgent, 
                                              Thread.currentThread().getContextClassLoader()); 
        System.out.println(logMsg);
        LOGGER.log(Level.INFO, logMsg);
        // Clearing the field lets the next createCpiAgent build a new agent; the service fields
        // are not cleared and are simply replaced then.
        cpiAgent = null;
    }

    private void activateOnPremisesEndpoints() {
        // Runs synchronously on the calling thread before the activation thread starts.
        bootstrapRegistration();
        BootStrapActivationThread bootStrapActivationThread = new BootStrapActivationThread();
        bootStrapActivationThread.start();
        syncServiceScheduler = new SyncServiceScheduler();
        syncServiceScheduler.start();

    }
    
    private void startAgentLoggerWatchService() {
        connectivityAgentLogWatchService = new AgentLoggerWatchService();
        Thread logWatchService = new Thread(connectivityAgentLogWatchService);
        logWatchService.setName("CAgent-LogConfig-Watcher");
        logWatchService.start();
        LOGGER.log(Level.INFO, "Starting Watch Service for agent logger...");
    }  

    private void bootstrapRegistration() {
        try {
            LOGGER.log(Level.INFO, "Starting plugin registration...");
            CpiUtils.bootstrapPluginRegistration();
        } catch (Exception e) {
            // Failures are logged and agent creation carries on without registered plugins.
            LOGGER.log(Level.SEVERE, "Unable to register plugins. It will impact Agent runtime message processing. A restart of the Agent most likely may resolve the issue. If the problem persists please contact Oracle Support.", e);
        }
    }

    /**
     * Check string for validity
     *
     * @param str str
     * @return true if str is not null or empty.
     */
    private boolean isValid(String str) {
        return (str != null && !str.isEmpty());
    }
}
