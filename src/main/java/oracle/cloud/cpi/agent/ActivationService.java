/*
 * Activates and deactivates agent endpoints from stored artifacts. addActivation saves and
 * localizes the artifacts for each new activation. It sorts inbound endpoints into DB-adapter and
 * other groups by reading the adapter attribute of their JCA file. performEndpointActivation
 * starts one thread for each non-DB inbound endpoint, then activates the DB endpoints one after
 * another on the calling thread. Deactivations follow, each on its own thread, which removes the
 * inbound handler and deletes the stored activation. retrieveActivatedEndpoints scans a directory
 * of JCA files and uses the path layout to sort them into the caller's lists.
 */
package oracle.cloud.cpi.agent;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.cloud.cpi.agent.audit.AuditEvent;
import oracle.cloud.cpi.agent.audit.AuditType;
import oracle.cloud.cpi.agent.audit.JDKLoggerAuditor;
import oracle.cloud.cpi.agent.inbound.JcaInboundHandler;
import oracle.cloud.cpi.agent.inbound.JcaInboundHandlerFactory;
import oracle.cloud.cpi.agent.store.ActivationObject;
import oracle.cloud.cpi.agent.store.AgentStore;
import oracle.cloud.cpi.agent.store.FileActivationObject;
import oracle.cloud.cpi.agent.store.FileAgentStore;
import oracle.cloud.cpi.agent.store.StoreUtils;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigDocument;
import oracle.integration.platform.blocks.adapter.fw.metadata.AdapterConfigType;

public class ActivationService {
  
    private static final Logger LOGGER =
	Logger.getLogger(ActivationService.class.getName());
    private static final JDKLoggerAuditor AUDITOR = JDKLoggerAuditor.getInstance();

    /**
     * Each new activation is reloaded from the file store using its activation id, endpoint id and
     * direction. The stored copy, not the argument, is saved and localized.
     */
    public void addActivation(List<ActivationObject> newActivations, List<ActivationObject> deactivations) throws Exception {
      AgentStore agentFileStore = FileAgentStore.createAgentStore();

        List<ActivationObject> dbEndpoints = new ArrayList<ActivationObject>();
        List<ActivationObject> inboundEndpoints = new ArrayList<ActivationObject>();

        String agentDataHome = CpiUtils.getAgentDataHome();

        for (ActivationObject a : newActivations) {
            LOGGER.log(Level.INFO, "Initiating activation for {0}", a);
            AUDITOR.audit(AuditEvent.toAuditEvent("Activation initiated", AuditType.ENDPOINT_ACTIVATION,
              Collections.singletonMap("Metadata", a)));
            ActivationObject artifacts = agentFileStore.getActivation(a.getActivationId(), a.getEndpointId(), a.getDirection());
	    // An outbound activation whose artifacts directory already exists is skipped with
	    // continue. It is neither stored again nor audited as completed.
	    if (artifacts.getDirection() == ActivationObject.Direction.OUTBOUND) {
		Path dirLoc = FileAgentStore.getArtifactsLocation(artifacts);
		if (Files.exists(dirLoc) && Files.isDirectory(dirLoc)) {
		    continue;
		} else {
		    agentFileStore.addActivation(artifacts);
                    StoreUtils.localizeJCAArtifacts(artifacts);
                    AUDITOR.audit(AuditEvent.toAuditEvent("Activation completed", AuditType.ENDPOINT_ACTIVATION,
                      Collections.singletonMap("Metadata", a)));
		}
	    } else {
		// Inbound activations are always saved and localized again, because the JCA file must be
		// on disk for the DB check below.
		agentFileStore.addActivation(artifacts);
                StoreUtils.localizeJCAArtifacts(artifacts);
		// The JCA file is searched for under <agentDataHome>/<activationId>!i. For activation id
		// 42 that is <home>/42!i. If no file is found, the endpoint goes into neither list and is
		// never activated.
		Path p = FileActivationObject.findJCAFile(Paths.get(agentDataHome + File.separator +
										  (a.getActivationId() + '!' + 'i')));
                if (p != null && p.getFileName() != null) {
                    if (isDBAdapterEndpoint(p.toUri().toURL())) {
                        dbEndpoints.add(a);
                    } else {
                        inboundEndpoints.add(a);
                    }
                }
            }
        }

	// Activation runs before deactivation. Because DB endpoints are activated on this thread,
	// deactivation threads start only after those activations finish, while non-DB activation
	// threads may still be running.
	performEndpointActivation(inboundEndpoints, dbEndpoints);

	performEndpointDeactivation(deactivations);
    }

    public void performEndpointActivation(List<ActivationObject> inboundEndpoints, List<ActivationObject> dbEndpoints) {
      // Each non-DB inbound endpoint is activated on its own thread. The "Activation completed"
      // audit is written when the thread starts, not when activation ends.
      for (ActivationObject ao : inboundEndpoints) {
        String key = StoreUtils.getUniqueKey(ao);
	        LOGGER.log(Level.INFO, "[Bootstrapping endpoint] - Activation executed for {0}",
           key);
        AUDITOR.audit(AuditEvent.toAuditEvent("Activation completed", AuditType.ENDPOINT_ACTIVATION,
                        Collections.singletonMap("Metadata", ao)));
	        EndpointActivationThread aet = new EndpointActivationThread(ao);
	        aet.start();
	    }
	    // dbEndpoints may be null or empty, in which case no sequential activation runs.
	    if ((dbEndpoints != null) && (!dbEndpoints.isEmpty())) {
	        activateDBEndpointsSequentially(dbEndpoints);
	    }
    }

    /**
     * deactivationEndpoints must not be null. The "Deactivation completed" audit is written right
     * after the thread starts, without waiting for it.
     */
    public void performEndpointDeactivation(List<ActivationObject> deactivationEndpoints){
      for (ActivationObject dobj : deactivationEndpoints) {
        LOGGER.log(Level.INFO, "Initiating deactivation for {0}", dobj);
        AUDITOR.audit(AuditEvent.toAuditEvent("Deactivation initiated", AuditType.ENDPOINT_DEACTIVATION,
              Collections.singletonMap("Metadata", dobj)));
          String key = StoreUtils.getUniqueKey(dobj);

        LOGGER.log(Level.INFO, "[Bootstrapping endpoint] - Deactivation executed for {0}",
           key);

            EndpointDeactivationThread det = new EndpointDeactivationThread(dobj);
            det.start();
          AUDITOR.audit(AuditEvent.toAuditEvent("Deactivation completed", AuditType.ENDPOINT_DEACTIVATION,
            Collections.singletonMap("Metadata", dobj)));
        }
    }

    /**
     * Fills the caller's raw lists by looking at the path of each JCA file under directoryPath. A
     * path containing "!i" is a current inbound endpoint. A path containing a separator followed
     * by "inbound" is an old-style inbound endpoint. A file whose parent directory is numeric or a
     * UUID is outbound. Anything else is ignored. Both inbound kinds are further split into DB and
     * non-DB lists.
     */
    void retrieveActivatedEndpoints(String directoryPath,
                                    List inboundEndpoints, List dbEndpoints,
                                    List oldInboundEndpoints,
                                    List oldDbEndpoints,
                                    List outboundEndpoints) throws Exception {
        List<Path> allJcas =
            FileActivationObject.listAllJcaArtifacts(Paths.get(directoryPath));
        String numberRegex = "\\d+";
        for (Path p : allJcas) {
            String s = p.toFile().getAbsolutePath();
            // The parent directory name holds the activation id before the "!". For example,
            // .../42!i/a.jca yields id 42.
            if (s.contains("!i")) {
                String dirName = p.getParent().toFile().getName();
                String[] parts = dirName.split(Pattern.quote("!"));
                ActivationObject activationObject =
                    new FileActivationObject(parts[0],
				     null,
				     null,
				     ActivationObject.Direction.INBOUND,
			 	     null);

                LOGGER.log(Level.INFO,
                           "Bootstrapping inbound endpoint. Activation ID: {0}",
                           parts[0]);
                if (isDBAdapterEndpoint(p.toUri().toURL())) {
                    dbEndpoints.add(activationObject);
                } else {
                    inboundEndpoints.add(activationObject);
                }
            } else {
                // In the old layout the endpoint name is the parent directory and the composite
                // name is three levels up. For example, .../Comp/inbound/Ep/a.jca yields Ep and
                // Comp.
                if (s.contains(File.separator + "inbound")) {
                    String epName = p.getParent().toFile().getName();
                    String cName =
                        p.getParent().getParent().getParent().toFile().getName();
                    String fullEndpointName =
                        StoreUtils.getFullEndpointName(cName, epName);
                    ActivationObject activationObject =
                        new FileActivationObject(null, null,
                                                 fullEndpointName,
									     ActivationObject.Direction.INBOUND,
									     null);
                    LOGGER.log(Level.INFO,
                               "Bootstrapping inbound endpoint. Activation Key: {0}",
                               fullEndpointName);

                    if (isDBAdapterEndpoint(p.toUri().toURL())) {
                        oldDbEndpoints.add(activationObject);
                    } else {
                        oldInboundEndpoints.add(activationObject);
                    }
                } else {
			// check for outbound endpoints
		    String dirName = p.getParent().toFile().getName();
		    // Outbound directories count only if their name is all digits, such as 1001, or parses
		    // as a UUID. Other JCA files in this branch are skipped.
		    if(dirName != null && (dirName.matches(numberRegex) || isUUID(dirName))) {
                	ActivationObject activationObject =
                            new FileActivationObject(dirName, null, null,
                                                     ActivationObject.Direction.OUTBOUND,
                                                     null);
                	LOGGER.log(Level.INFO, "Outbound endpoint added to registry : {0} ", dirName);
			outboundEndpoints.add(activationObject);
		    }	
		}
            }
        }
    }

    /**
     * A name that UUID.fromString rejects raises an exception, which is logged at FINEST and leads
     * to false.
     */
    private boolean isUUID(String dirName) {
        boolean isUUID = false;
        try {
            UUID uuid = UUID.fromString(dirName);
            if (uuid != null) {
                isUUID = true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINEST, MessageFormat.format("Error while checking UUID  {0}", dirName), e);
        }
        return isUUID;
    }

    /**
     * Hands the whole list to the shared ActivationRegistry instance.
     */
    void updateActivationRegistry(List<ActivationObject> inboundEndpoints) {
	ActivationRegistry.INSTANCE.add(inboundEndpoints);
    }

    /**
     * Returns true when the adapter attribute equals "db" ignoring case, or contains "database"
     * with that exact case. Any parse error is logged and the endpoint is treated as non-DB.
     */
    private boolean isDBAdapterEndpoint(URL jcaFile) {
        try {
            AdapterConfigDocument doc =
                AdapterConfigDocument.Factory.parse(jcaFile);
            AdapterConfigType adapterConfig = doc.getAdapterConfig();
            String adapterName = "";
            if (adapterConfig != null) {
                adapterName = adapterConfig.getAdapter();
            }
            if (adapterName.equalsIgnoreCase("db") ||
                adapterName.contains("database")) {
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                       MessageFormat.format("Error while parsing JCA file {0}",
                                            jcaFile), e);
        }
        return false;
    }

    /**
     * An inner thread used to call the enclosing service's private activateEndpoint for a single
     * endpoint.
     */
    class EndpointActivationThread extends Thread {

	private ActivationObject activationObject;

	private EndpointActivationThread(ActivationObject activationObject) {
	    this.activationObject = activationObject;
	}

	@Override
	public void run() {
	    activateEndpoint(activationObject);
	}
    }

    /**
     * An inner thread used to call the enclosing service's private deactivateEndpoint for a single
     * endpoint.
     */
    class EndpointDeactivationThread extends Thread {
        
        private ActivationObject deactivationObject;
        
        private EndpointDeactivationThread(ActivationObject deactivationObject) {
            this.deactivationObject = deactivationObject;
        }
        
        @Override
        public void run() {
            deactivateEndpoint(deactivationObject);
        }
    }

    /**
     * Errors are logged and not rethrown, so one failing endpoint neither stops the others nor
     * reaches the caller of addActivation.
     */
    private void activateEndpoint(ActivationObject activationObject) {
        String uniqueKey = StoreUtils.getUniqueKey(activationObject);
        try {
        	LOGGER.log(Level.INFO, "JcaInboundHandler created {0}", uniqueKey);
            JcaInboundHandler handler =
                JcaInboundHandlerFactory.INSTANCE.getJCAInboundHandler(activationObject);
            
            handler.activate();
            LOGGER.log(Level.INFO, "Endpoint activation completed for {0}",
                       uniqueKey);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                       MessageFormat.format("Error during endpoint activation of {0}",
                                            uniqueKey), e);
        }
    }

    /**
     * The handler is removed before the stored activation is deleted. If removal throws, the
     * deletion is skipped and only the error is logged.
     */
    private void deactivateEndpoint(ActivationObject deactivateObject) {
        String uniqueKey = StoreUtils.getUniqueKey(deactivateObject);
        try {
        	JcaInboundHandlerFactory.INSTANCE.removeJCAInboundHandler(deactivateObject);
            AgentStore agentFileStore =
                    FileAgentStore.createAgentStore();
            agentFileStore.deleteActivation(deactivateObject);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                       MessageFormat.format("Error during endpoint deactivation of {0}",
                                            uniqueKey), e);
        }
    }
    
    /**
     * These run one at a time on the caller's thread, so addActivation blocks until every DB
     * endpoint has been tried. A failure in one does not stop the rest.
     */
    private void activateDBEndpointsSequentially(List<ActivationObject> dbEndpoints) {
        LOGGER.log(Level.INFO,
                   "Starting sequential activation of DatabaseAdapter endpoints....");
        for (ActivationObject ao : dbEndpoints) {
            activateEndpoint(ao);
        }
        LOGGER.log(Level.INFO,
                   "DatabaseAdapter endpoints activation completed.");
    }
}
