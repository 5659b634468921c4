/*
 * Starts, stops and upgrades an agent instance. startAgent first sets the JVM-wide SSL key store
 * and trust store properties and runs an installer class found by reflection. It then sets the
 * proxy. On one installer outcome it also checks credentials against a remote service, refuses to
 * start if another instance is running, and fills the credential store. Only after that does it
 * create and start the agent and then its monitor. The appId credentials are read from, and
 * written to, a static field of a class loaded by the parent of the context class loader.
 */
package oracle.cloud.cpi.agent;

import com.sun.jersey.api.client.UniformInterfaceException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.inbound.JcaInboundHandlerFactory;
import oracle.cloud.cpi.agent.monitor.AgentMonitor;
import oracle.cloud.cpi.agent.monitor.AgentMonitorFactory;
import oracle.cloud.cpi.agent.util.CpiUtils;

public class CpiAgentLoader 
{
  private static final Logger LOGGER = Logger.getLogger(CpiAgentLoader.class.getName());

  public static void startAgent() {
    runAgent();
   }

    private static void runAgent() {
        
        // This runs first because the SSL properties must be set before any HTTPS call made by
        // initialize or the agent. It returns true when the installer's createAgentEnvironment
        // returned false.
        boolean isRestart = configureAgent();
        
        // The proxy is set before initialize so that initialize's remote calls can use it. A
        // failure here is only printed, and startup goes on.
        setProxyDetails();
        
        if (isRestart)
          initialize();
        
        // Agent Code
        CpiAgent agent = CpiAgentFactory.INSTANCE.createCpiAgent();

        ( (CpiAgentLifecycle) agent).start();
        
        AgentMonitor agentMonitor = AgentMonitorFactory.getInstance().createAgentMonitor();
        
        ((CpiAgentLifecycle)agentMonitor).start();
        LOGGER.log(Level.INFO, "Agent started successfully...Now available for new messages...");
        System.out.println("Agent started successfully...Now available for new messages...");

        // The upgrade runs on this thread after startup. A failure in it is thrown out of
        // startAgent even though the agent is already running.
        if (CpiUtils.isAutoUpgradeEnabled()) {
            upgradeAgent();
        }
        
    }
  
  private static boolean configureAgent() {
    boolean isRestart = false;
        //Handling SSL
        Path keystore = Paths.get(System.getProperty("cloud.cpi.agent.home"),
                                  "agent", "cert", "keystore.jks");        
        System.setProperty("javax.net.ssl.keyStore",        
                    keystore.toAbsolutePath().normalize().toString());

        String storePassword = CpiUtils.getKeystorePassword();
        System.setProperty("javax.net.ssl.keyStorePassword", storePassword);
        // The same keystore file and password also serve as the trust store.
        System.setProperty("javax.net.ssl.trustStore",        
                    keystore.toAbsolutePath().normalize().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", storePassword);
        try{
          Class installer =
            Class.forName("oracle.cloud.cpi.agent.install.AgentInstaller");
          
          Object installerInstance = installer.newInstance();
          
          Method method = installer.getMethod("createAgentEnvironment");
          
          // Unboxing a null return throws an exception, which the catch below turns into an
          // installation failure.
          isRestart = ! (Boolean) method.invoke(installerInstance);          
        } catch (Exception e) {
          LOGGER.log(Level.SEVERE, "Agent Installation Failed !!!", e);
          // Reflection wraps errors from createAgentEnvironment, so a runtime cause is rethrown as
          // it is. Any other failure gets the generic message.
          if (e.getCause() != null && e.getCause() instanceof RuntimeException)
            throw (RuntimeException)e.getCause();
          throw new RuntimeException("Agent Installation Failed !!! " +
                                     "See Logs for more details.");
        }      
      return isRestart;
  }
  
  private static void initialize()  {
    try {
      Map<String,String> credentials = accessAppIdCredentials();
      // A null map means no appId credentials are held in the parent loader, so the ICS
      // credentials are used instead.
      if(credentials == null) {
        credentials = CpiUtils.getICSCredentials();
      }

      System.out.println("Checking for already running instances of this agent. This might take up to 15 seconds ... ");
      LOGGER.log(Level.INFO, "Checking for already running instances of this agent. This might take up to 15 seconds ... ");
      boolean isRunning = CpiUtils.checkIfAlreadyRunning(credentials);

      if (isRunning)
        throw (new RuntimeException("Agent is already running. Shutting down this invocation."));

      System.out.println("Initializing the credential store ...");
      LOGGER.log(Level.INFO, "Initializing the credential store ...");
      CpiUtils.initializeCredentialStore(credentials);
      // This runs only after the credential store has been filled, and any failure in it is
      // swallowed.
      storeAppIdCredentials();
    } catch (UniformInterfaceException ex) {
      // The HTTP status picks the message: 401 means bad credentials, 500 means no agent instance,
      // 502 means no connection, and any other status adds the exception's own message.
      if (ex.getResponse().getStatus() == 401) {
        LOGGER.log(Level.SEVERE, "Invalid OIC Credentials Provided. Agent Startup Failed !!!", ex);
        throw new RuntimeException("Invalid OIC Credentials Provided. Agent Startup Failed !!!");
      } else if (ex.getResponse().getStatus() == 500) {
        LOGGER.log(Level.SEVERE, "Agent Instance Does Not Seem to Exist. Agent Startup Failed !!!", ex);
        throw new RuntimeException("Agent Instance Does Not Seem to Exist. Agent Startup Failed !!!");
      } else if (ex.getResponse().getStatus() == 502) {
        LOGGER.log(Level.SEVERE, "Could Not Connect to OIC. Please check availability. Agent Startup Failed !!!", ex);
        throw new RuntimeException("Could Not Connect to OIC. Please check availability. Agent Startup Failed !!!");
      } else {
        LOGGER.log(Level.SEVERE, "Agent Startup Failed", ex);
        throw new RuntimeException("Agent Startup Failed" + " - " + ex.getMessage());
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Agent Startup Failed", e);
      throw new RuntimeException("Agent Startup Failed" + " - " + e.getMessage());
    }    
  }
  
   /**
    * Reads the public static credentials field with a null target. Any failure, such as no parent
    * loader, class or field, returns null.
    */
   private static Map accessAppIdCredentials() {
    Map retMap = null;
    try {
        ClassLoader parentLoader = Thread.currentThread().getContextClassLoader().getParent();
        Class appIdStoreClass = parentLoader.loadClass("oracle.cloud.cpi.agent.CpiAgentAppIdStore");
        Field credentialsField = appIdStoreClass.getField("credentials");
        retMap = (Map)credentialsField.get(null);
    } catch (Exception e) {
        // not using appId for agent
    }
    return retMap;
   }
    
    /*
     * Stores the appId credentials in the parent loader's CpiAgentAppIdStore
     * so that later agent instances can read them back
     */
    private static void storeAppIdCredentials() {
    try {
        Map agentAppIdCreds = CpiUtils.getAgentAppIdCredentials();
        ClassLoader parentLoader = Thread.currentThread().getContextClassLoader().getParent();
        Class appIdStoreClass = parentLoader.loadClass("oracle.cloud.cpi.agent.CpiAgentAppIdStore");
        Field credentialsField = appIdStoreClass.getField("credentials");
        // The static field is set with a null target. The map comes from CpiUtils as it is.
        credentialsField.set(null, agentAppIdCreds);
    } catch (Exception e) {
      // not using appId for agent
    }
   }
    
  private static void setProxyDetails() {
      try{
        CpiUtils.setProxy();
      }catch(Exception e){
        System.out.println("Unable to initialize credential store" +  e.getMessage());
      }
  }

  /**
   * The monitor is destroyed before the agent, the reverse of the start order.
   */
  public static void shutdownAgent() {
    System.out.println("A new version of Agent found on OIC. Initiating shutdown of agent instance for upgrade...");
    
    LOGGER.log(Level.INFO, "Destroying Agent monitoring instance for loader {0}", Thread.currentThread().getContextClassLoader());
    AgentMonitorFactory.getInstance().destroyAgentMonitor();

    LOGGER.log(Level.INFO, "Destroying Agent instance for loader {0}", Thread.currentThread().getContextClassLoader());
    CpiAgentFactory.INSTANCE.destroyCpiAgent();
  }
  
  public static void upgradeAgent() {
    LOGGER.log(Level.INFO, "Initializing Agent patcher for loader - " + Thread.currentThread().getContextClassLoader());
    try{
      // The class is loaded and initialized through the context class loader. runPatcher must be a
      // public static method taking one boolean, and it is called with false.
      Class patcher =
        Class.forName("oracle.cloud.cpi.agent.install.AgentPatcher",true,Thread.currentThread().getContextClassLoader());
      Method method = patcher.getMethod("runPatcher",boolean.class);
      method.invoke(null,false);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Failed to start Agent Patcher!!!", e);
      // An InvocationTargetException's runtime cause is rethrown as it is, as in configureAgent.
      if (e.getCause() != null && e.getCause() instanceof RuntimeException)
        throw (RuntimeException)e.getCause();
      throw new RuntimeException("Agent Patcher failed to start. See logs for more details.");
    }
  }

	/**
	 * Both quiesce methods delegate to JcaInboundHandlerFactory for all inbound endpoints at once.
	 */
	public static void quiesceInbound() {
    JcaInboundHandlerFactory.INSTANCE.quiesceAllEndpoints();
	}
  
	public static void unquiesceInbound() {
    JcaInboundHandlerFactory.INSTANCE.unquiesceAllEndpoints();
	}
}
