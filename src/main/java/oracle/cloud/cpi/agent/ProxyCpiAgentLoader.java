/*
 * Starts, upgrades and stops the agent, and quiesces or resumes every inbound endpoint. runAgent
 * sets the JSSE key and trust store properties, runs the installer by reflection, and applies
 * proxy settings. On a restart it also initializes credentials, before starting the agent and its
 * monitor. When auto-upgrade is enabled, the patcher runs after that. Credentials and the
 * manual-start flag are exchanged through public static fields of classes loaded by the parent of
 * the context class loader, so they are shared with code loaded by that parent. shutdownAgent
 * destroys the monitor before the agent.
 */
package oracle.cloud.cpi.agent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAuthorizedException;

import oracle.cloud.cpi.agent.alert.AlertLevel;
import oracle.cloud.cpi.agent.alert.AlertRecord;
import oracle.cloud.cpi.agent.alert.AlertType;
import oracle.cloud.cpi.agent.alert.Alerter;
import oracle.cloud.cpi.agent.alert.JDKLoggerAlerter;
import oracle.cloud.cpi.agent.inbound.JcaInboundHandlerFactory;
import oracle.cloud.cpi.agent.monitor.AgentMonitor;
import oracle.cloud.cpi.agent.monitor.AgentMonitorFactory;
import oracle.cloud.cpi.agent.util.CpiUtils;

public class ProxyCpiAgentLoader {

    private static final Logger LOGGER =
            Logger.getLogger(ProxyCpiAgentLoader.class.getName());
    private static final Alerter ALERTER = JDKLoggerAlerter.getInstance();

    public static void startAgent() {
        runAgent();

    }

    public static void runAgent() {
        
        // Order matters: the keystore and environment are set up before proxy and credentials, and
        // all of it happens before the agent starts so it runs with these settings. isRestart is
        // true when createAgentEnvironment returned false.
        boolean isRestart = configureAgent();
        setProxyDetails();
        if (isRestart) {
            initialize();
        }
        CpiAgent agent = CpiAgentFactory.INSTANCE.createCpiAgent();
        ((CpiAgentLifecycle) agent).start();
        
        AgentMonitor agentMonitor = AgentMonitorFactory.getInstance().createAgentMonitor();
        ((CpiAgentLifecycle) agentMonitor).start();
                
        LOGGER.log(Level.INFO, "Agent started successfully...Now available for new messages...");
        System.out.println("Agent started successfully...Now available for new messages...");
        
        // The patcher runs on the calling thread after the agent is up; if it fails, runAgent
        // throws even though the agent has already started.
        if (CpiUtils.isAutoUpgradeEnabled())
            upgradeAgent();
    }
    
    private static boolean configureAgent() {
        boolean isRestart = false;
        // cloud.cpi.agent.home must be set, otherwise Paths.get throws NullPointerException.
        Path keystore = Paths.get(System.getProperty("cloud.cpi.agent.home"), "agent", "cert", "keystore.jks");
        System.setProperty("javax.net.ssl.keyStore", keystore.toAbsolutePath().normalize().toString());
        String storePassword = CpiUtils.getKeystorePassword();
        System.setProperty("javax.net.ssl.keyStorePassword", storePassword);
        // One file serves as both keystore and truststore, with the same password for both.
        System.setProperty("javax.net.ssl.trustStore", keystore.toAbsolutePath().normalize().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", storePassword);
        
        try {
            Class installer = Class.forName("oracle.cloud.cpi.agent.install.AgentInstaller");
            Object installerInstance = installer.newInstance();
            Method m = installer.getMethod("createAgentEnvironment");
            // A null return from createAgentEnvironment would throw NullPointerException here, and
            // that would reach the catch below.
            isRestart = !((Boolean)m.invoke(installerInstance)).booleanValue();
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Agent Installation Failed !!!", e);
            // Reflection wraps the installer's exceptions in InvocationTargetException, so a
            // RuntimeException cause is rethrown unwrapped; anything else becomes a generic
            // RuntimeException, leaving the original only in the log.
            if(e.getCause() != null && 
                e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            else
                throw new RuntimeException("Agent Installation Failed !!! See Logs for more details.");
        }
        
        return isRestart;
    }
    
    private static void initialize() {
        try {
            // Credential sources are tried in order: the parent-loader store first, then on
            // Windows getAppIDForWindows, then getICSCredentials.
            Map<String, String> credentials = accessAppIdCredentials();
            String osName = System.getProperty("os.name");
            if (osName != null && osName.toUpperCase().contains("WINDOWS")) {
                if (credentials == null) {
                    credentials = CpiUtils.getAppIDForWindows();
                    if(credentials != null) {
                        // Windows credentials found here trigger a version sync; failing to update
                        // the instance version in OIC is only logged and does not stop startup.
                        String version = CpiUtils.getUpgradedVersion();
                        CpiUtils.updateAgentVersionProperty(version);
                        try {
                            CpiUtils.updateAgentInstanceVersion(credentials, version);
                        } catch (Exception e) {
                            LOGGER.log(Level.WARNING, "Unable to update version for the upgraded agent in OIC. Agent is upgraded successfully. Version syncup will happen during the next upgrade cycle. Reason of Failure: {0}", e.getMessage());
                        }
                    }
                }
            }
            if(credentials == null) {
                credentials = CpiUtils.getICSCredentials();
            }
            System.out.println("Checking for already running instances of this agent. This might take up to 15 seconds ... ");
            LOGGER.log(Level.INFO, "Checking for already running instances of this agent. This might take up to 15 seconds ... ");
            
            boolean isRunning = false;
            // Only a manual restart checks for a running instance; isManualRestart returns true
            // when the flag cannot be read.
            if(isManualRestart())
                isRunning = CpiUtils.checkIfAlreadyRunning(credentials);
            if(isRunning)
                throw new RuntimeException("Agent is already running. Shutting down this invocation.");
            
            System.out.println("Initializing the credential store ...");
            LOGGER.log(Level.INFO, "Initializing the credential store ...");
            
            // Once the credential store is initialized, the agent's app-id credentials are
            // published to the parent-loader field, where accessAppIdCredentials reads them on a
            // later initialize.
            CpiUtils.initializeCredentialStore(credentials);
            storeAppIdCredentials();
        } catch (ClientErrorException e) {
            // Forbidden and NotAuthorized raise a HIGH INV_CRED alert tagged with the agent group
            // instance id. Other client errors are only logged, and both paths rethrow so startup
            // stops.
            if(e instanceof ForbiddenException || e instanceof NotAuthorizedException) {
                System.out.println("Invalid OIC Credentials Provided. Agent Startup Failed !!!. ");
                LOGGER.log(Level.SEVERE, "Invalid OIC Credentials Provided. Agent Startup Failed !!! " + e.getMessage());
                AlertRecord record
                    = AlertRecord.toAlertRecord("Invalid OIC credentials causing agent startup failures.", AlertType.INV_CRED,
                        AlertLevel.HIGH, "Use valid OIC credentials when (re)starting agent.",
                            Collections.singletonMap("Error", e.getMessage()));
                record.setSourceId(Optional.of(CpiUtils.concatAgentGroupInstanceId()));
                ALERTER.alert(record);
            } else {
                LOGGER.log(Level.SEVERE, "Agent Startup Failed", e);
            }
            throw new RuntimeException("Agent Startup Failed - " + e.getMessage());
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Agent Startup Failed", e);
            throw new RuntimeException("Agent Startup Failed - " + e.getMessage());
        }
    }
    
    /**
     * Returns null on any failure, including an absent class or field; initialize treats null as a
     * signal to try the next source.
     */
    private static Map accessAppIdCredentials() {
        Map retMap = null;
        try {
            ClassLoader parentLoader = Thread.currentThread().getContextClassLoader().getParent();
            Class cl = parentLoader.loadClass("oracle.cloud.cpi.agent.CpiAgentAppIdStore");
            Field f = cl.getField("credentials");
            retMap = (Map) f.get(null);
        } catch(Exception e) {
        }
        return retMap;
    }
    
    /**
     * Any reflection or lookup failure is ignored, leaving the parent-loader field unchanged.
     */
    private static void storeAppIdCredentials() {
        try {
            Map agentAppIdCreds = CpiUtils.getAgentAppIdCredentials();
            ClassLoader parentLoader = Thread.currentThread().getContextClassLoader().getParent();
            Class cl = parentLoader.loadClass("oracle.cloud.cpi.agent.CpiAgentAppIdStore");
            Field f = cl.getField("credentials");
            f.set(null, agentAppIdCreds);
        } catch (Exception e) {
        }
    }
    
    /**
     * The flag lives in a class loaded by the parent loader; true is returned when it cannot be
     * read.
     */
    private static boolean isManualRestart() {
        try {
            ClassLoader parentLoader = Thread.currentThread().getContextClassLoader().getParent();
            Class cl = parentLoader.loadClass("oracle.cloud.cpi.agent.CpiBootstrapLoader");
            Field f = cl.getField("isManualStart");
            return ((Boolean) f.get(null)).booleanValue();
        } catch (Exception e) {
        }
        return true;
    }
    
    private static void setProxyDetails() {
        try {
            // A proxy setup failure is only printed, and startup continues.
            CpiUtils.setProxy();
        } catch (Exception e) {
            System.out.println("Unable to initialize credential store" + e.getMessage());
        }
    }

    public static void shutdownAgent() {
        System.out.println("A new version of Agent found on OIC. Initiating shutdown of agent instance for upgrade...");
        
        LOGGER.log(Level.INFO, "Destroying Agent monitoring instance for loader {0}", Thread.currentThread().getContextClassLoader());
        // The monitor is destroyed before the agent.
        AgentMonitorFactory.getInstance().destroyAgentMonitor();
        
        LOGGER.log(Level.INFO, "Destroying Agent instance for loader {0}", Thread.currentThread().getContextClassLoader());
        CpiAgentFactory.INSTANCE.destroyCpiAgent();
    }
    
    static void upgradeAgent() {
        LOGGER.log(Level.INFO, "Initializing Agent patcher for loader - " + Thread.currentThread().getContextClassLoader());
        try {
            // The patcher is loaded and initialized through the context class loader, and its
            // static runPatcher is invoked with false. Exception handling mirrors configureAgent.
            Class patcher = Class.forName("oracle.cloud.cpi.agent.install.AgentPatcher", true, Thread.currentThread().getContextClassLoader());
            Method m = patcher.getMethod("runPatcher", boolean.class);
            m.invoke(null, Boolean.FALSE);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to start Agent Patcher!!!", e);
            if (e.getCause() != null && e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            else
                throw new RuntimeException("Agent Patcher failed to start. See logs for more details.");
        }
    }

    /**
     * Both methods act on every endpoint known to the shared handler factory.
     */
    public static void quiesceInbound() {
        JcaInboundHandlerFactory.INSTANCE.quiesceAllEndpoints();
    }
    
    public static void unquiesceInbound() {
        JcaInboundHandlerFactory.INSTANCE.unquiesceAllEndpoints();
    }
}
