/*
 * Background thread that, once started, reads the endpoint records kept in the agent data store
 * and hands them to ActivationService to activate and then record in its activation registry. Any
 * failure is logged and the thread simply ends, so the caller that started it never sees the
 * error.
 */
package oracle.cloud.cpi.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.store.ActivationObject;
import oracle.cloud.cpi.agent.util.CpiUtils;

/**
 * ActivationThread implementation to intiate activation of OnPremises
 * endpoints.
 */
class BootStrapActivationThread extends Thread {
    private static final Logger LOGGER =
        Logger.getLogger(BootStrapActivationThread.class.getName());

    @Override
    public void run() {
    
        this.activateInboundEndpoints();
        
    }

    /**
     * Activate inbound endpoints
     */
    private void activateInboundEndpoints() {

        
        List<ActivationObject> inboundEndpoints = new ArrayList<>();
        List<ActivationObject> dbEndpoints = new ArrayList<>();
        List<ActivationObject> outboundEndpoints = new ArrayList<>();
        List<ActivationObject> oldInboundEndpoints = new ArrayList<>();
        List<ActivationObject> oldDBEndpoints = new ArrayList<>();
        // The six lists start empty and are filled in place by retrieveActivatedEndpoints, so
        // their contents depend entirely on that call.
        ActivationService activationService = new ActivationService();

        try {
            String agentHome = CpiUtils.getAgentHome();
            // Without an agent home no data store location exists, so nothing is activated.
            if(agentHome == null) {
                LOGGER.log(Level.SEVERE, "Unable to activate on-premises endpoints. AgentHome not configured correctly or missing.");
                return;
            }
            String agentDataHome = CpiUtils.getAgentDataHome();
            
            // populate the endpoint lists from the agent data store
            activationService.retrieveActivatedEndpoints(agentDataHome, inboundEndpoints, dbEndpoints,
                                                         oldInboundEndpoints, oldDBEndpoints, outboundEndpoints);
            // Inbound and DB endpoints are activated as one pass, then the lists filled into the
            // old-prefixed parameters as a second pass.
            activationService.performEndpointActivation(inboundEndpoints, dbEndpoints);
            activationService.performEndpointActivation(oldInboundEndpoints, oldDBEndpoints);
            // Merges DB endpoints into the inbound list so a single registry update covers both;
            // the old-prefixed lists are activated but not passed to the registry update.
            inboundEndpoints.addAll(dbEndpoints);
            activationService.updateActivationRegistry(inboundEndpoints);
            activationService.updateActivationRegistry(outboundEndpoints);
        } catch(Exception e) {
            // Catching every exception keeps a failure in one step from killing the thread
            // silently, but the later steps are then skipped.
            LOGGER.log(Level.SEVERE, "Unable to parse Agent data store. Message processing for on-premises endpoints will be impacted.", e); 
        }
    }
}
