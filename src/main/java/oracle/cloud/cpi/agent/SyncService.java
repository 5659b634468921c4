/*
 * Runs as a periodic task that keeps the agent's local activation registry in line with the
 * activation metadata the server holds for this agent group. Each run fetches the metadata over
 * REST and converts it to ActivationObjects. It then diffs that list against ActivationRegistry
 * and hands the additions and removals to ActivationService. Only if that step succeeds are the
 * registry and the server-side associations updated. A failed fetch returns null and the run ends
 * without changes, so the next scheduled run starts again from a fresh fetch.
 */
package oracle.cloud.cpi.agent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;

import oracle.cloud.connectivity.rest.AgentArtifactsResourceBean;
import oracle.cloud.cpi.agent.store.ActivationObject;
import oracle.cloud.cpi.agent.store.FileActivationObject;
import oracle.cloud.cpi.agent.transport.util.AgentJerseyClientWrapper;
import oracle.cloud.cpi.agent.util.CpiUtils;

public class SyncService implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(SyncService.class.getName());

    /**
     * Built once at class load; each fetch appends the agent group and a fields filter, e.g. group
     * "g1" gives base + "?agentGroupId=g1&fields=metadata".
     */
    private static final String CONTEXT_PATH = CpiUtils.getAgentArtifactsURI() + "?agentGroupId=";
    /**
     * Same base without a query; updateActivationMetadata appends an activation ID and an
     * association suffix to it.
     */
    private static final String ACTIVATION_METADATA_CONTEXT_PATH = CpiUtils.getAgentArtifactsURI();

    /**
     * Returns the server's activations for this agent group, or null on any failure so run can
     * tell a failed fetch from an empty result.
     */
    private List<ActivationObject> getIntegrationMetadata() {
        ObjectMapper objectMapper;
        List<ActivationObject> activatedIntegrations = new ArrayList<>();
        Map<String, String> headers = new HashMap<>();
        Client jaxrsClient = null;

        try {
            String agentgroup = CpiUtils.getConfigurationProperty("namespace");
            String restUrl = CONTEXT_PATH + agentgroup + "&fields=metadata";
            // ?agentGroupId=<agentgroup>&fields=metadata
            headers.put("accept", "application/json");

            AgentJerseyClientWrapper clientWrapper = new AgentJerseyClientWrapper();
			// The credential map is read from CpiUtils twice, once for each value.
			clientWrapper.setUsernamePassword(
					(String) CpiUtils.getAgentAppIdCredentials().get("username"),
					(String) CpiUtils.getAgentAppIdCredentials().get("password"));

			jaxrsClient = clientWrapper.getClient();
            // get(String.class) throws on a non-success HTTP status, which lands in the catch
            // below like any network error.
            String responseStr = jaxrsClient.target(restUrl).request().accept("application/json")
                    .get(String.class);

            objectMapper = new ObjectMapper();
            // The body must be a JSON array; an object or malformed JSON throws and also yields
            // null.
            AgentArtifactsResourceBean[] pojos = objectMapper.readValue(responseStr.getBytes(),
                    new TypeReference<AgentArtifactsResourceBean[]>() {
                    });
            List<AgentArtifactsResourceBean> agentArtifactsResourceBeansList = Arrays.asList(pojos);
            for (AgentArtifactsResourceBean bean : agentArtifactsResourceBeansList) {
                // Convert each bean into an ActivationObject and add to the list
                ActivationObject.Direction direction = null;
                // Only a case-insensitive "inbound" maps to INBOUND; a null direction or any other
                // text, e.g. "Outbound" or "both", becomes OUTBOUND.
                if (bean.getDirection() != null
                        && bean.getDirection().equalsIgnoreCase("inbound")) {
                    direction = ActivationObject.Direction.INBOUND;
                } else {
                    direction = ActivationObject.Direction.OUTBOUND;

                }
                // The key joins flow name and endpoint with "|", e.g. "FlowA" and "ep1" give
                // "FlowA|ep1"; a null part appears as the text "null".
                ActivationObject activation = new FileActivationObject(bean.getActivationID(), bean.getAgentGroup(), bean.getFlowName() + "|" + bean.getEndpoint(),
                        direction, null);
                activatedIntegrations.add(activation);
            }
            LOGGER.log(Level.FINEST, "Total activations: {0}", agentArtifactsResourceBeansList.size()); // NOI18N
        } catch (Exception e) {
            // The retry delay in the message matches the 60-second fixed delay set by
            // SyncServiceScheduler.
            LOGGER.log(Level.SEVERE, "Unable to fetch activation artifacts metadata.", e); // NOI18N
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, "Artifacts sync will be retried after 60 seconds..."); // NOI18N
            }
            return null;
        } finally {
            // Closes the client on both success and failure.
            if (jaxrsClient != null) {
                jaxrsClient.close();
            }
        }
        return activatedIntegrations;
    }

    /**
     * Computes both differences with List.contains, so matching relies on ActivationObject.equals.
     * Example: server [A, B] and registry [B, C] give newActivations [A] and deactivations [C].
     * Results are added to the caller's lists rather than returned.
     */
    private void findNewActivatedIntegrations(List<ActivationObject> agentActivatedIntegrationMetadata,
            List<ActivationObject> newActivations,
            List<ActivationObject> deactivations) {
        List<ActivationObject> activatedInboundEndpoints = ActivationRegistry.INSTANCE.get();
        List<ActivationObject> toActivate = agentActivatedIntegrationMetadata.stream().filter(c -> !activatedInboundEndpoints.contains(c)).collect(Collectors.toList());
        List<ActivationObject> toDeactivate = activatedInboundEndpoints.stream().filter(c -> !agentActivatedIntegrationMetadata.contains(c)).collect(Collectors.toList());

        if (toActivate.size() > 0) {
            newActivations.addAll(toActivate);
        }
        if (toDeactivate.size() > 0) {
            deactivations.addAll(toDeactivate);
        }
    }

    /**
     * Returns false on any exception so run leaves the registry and server associations untouched;
     * the same differences are found again on the next run.
     */
    private boolean activateNewIntegrations(List<ActivationObject> newActivations,
            List<ActivationObject> deactivations) {
        try {
            ActivationService activationService = new ActivationService();
            activationService.addActivation(newActivations, deactivations);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error during activation/deactivation operations", e);
            return false;
        }
    }

    private void updateActivationRegistry(List<ActivationObject> newActivations,
            List<ActivationObject> deactivations) {
        // Additions are applied before removals.
        ActivationRegistry.INSTANCE.add(newActivations);
        ActivationRegistry.INSTANCE.remove(deactivations);
    }

    @Override
    public void run() {
        List<ActivationObject> agentActivatedIntegrationMetadata = getIntegrationMetadata();
        // Null means the fetch failed; an empty list still runs the diff and deactivates
        // everything in the registry.
        if (agentActivatedIntegrationMetadata != null) {
            List<ActivationObject> newActivations = new ArrayList<>();
            List<ActivationObject> deactivations = new ArrayList<>();
            findNewActivatedIntegrations(agentActivatedIntegrationMetadata, newActivations, deactivations);
            // The registry and server are only updated after ActivationService accepts the
            // changes, so a failure there leaves both as they were.
            if (activateNewIntegrations(newActivations, deactivations)) {
                updateActivationRegistry(newActivations, deactivations);
                updateActivationMetadata(newActivations, deactivations);
            }
        }

    }

    /**
     * Sends one request per changed activation. A failure on one item is logged and the loop moves
     * on, so the remaining items are still sent. Only a failure outside the loops, such as
     * building the client, stops all of them.
     */
    private void updateActivationMetadata(List<ActivationObject> newActivations,
            List<ActivationObject> deactivations) {
        Map<String, String> agentHeaderProps = new HashMap<>();
        String agentgroup = CpiUtils.getConfigurationProperty("namespace");
        String agentInstanceID = CpiUtils.getConfigurationProperty("agentInstanceId");
        agentHeaderProps.put("agentGroup", agentgroup);
        agentHeaderProps.put("agentInstance", agentInstanceID);

        Client jaxrsClient = null;
        try {
            AgentJerseyClientWrapper clientWrapper = new AgentJerseyClientWrapper();
			clientWrapper.setUsernamePassword(
					(String) CpiUtils.getAgentAppIdCredentials().get("username"),
					(String) CpiUtils.getAgentAppIdCredentials().get("password"));

			jaxrsClient = clientWrapper.getClient();
            //RESt URL to be created from newActivations and deactivations lists: activationID as param, /addAssociation and /deleteAssociation
            for (ActivationObject activationObject : newActivations) {
                try {
                    String metaDataRestUrl = ACTIVATION_METADATA_CONTEXT_PATH + activationObject.getActivationId() + "/addAssociation";

                    Invocation.Builder builder = jaxrsClient.target(metaDataRestUrl).request("text/plain");
                    // Header values that are null are not sent, e.g. a null agentInstanceId leaves
                    // only the agentGroup header.
                    if (agentHeaderProps != null && agentHeaderProps.size() > 0) {
                        for (String name : agentHeaderProps.keySet()) {
                            String value = agentHeaderProps.get(name);
                            if (value != null) {
                                builder.header(name, value);
                            }
                        }
                    }

                    // The response is not read, so only an exception counts as a failure for this
                    // activation.
                    builder.post(Entity.text(""));
                } catch (Exception e) {
                	LOGGER.log(Level.WARNING, "Error while updating activation metadata association for activation ID {0} - {1}", new Object[] {activationObject.getActivationId(), e.getMessage()});
                }
            }
            for (ActivationObject activationObject : deactivations) {
                try {
                    String metaDataRestUrl = ACTIVATION_METADATA_CONTEXT_PATH + activationObject.getActivationId() + "/deleteAssociation";

                    Invocation.Builder builder = jaxrsClient.target(metaDataRestUrl).request("text/plain");
                    if (agentHeaderProps != null && agentHeaderProps.size() > 0) {
                        for (String name : agentHeaderProps.keySet()) {
                            String value = agentHeaderProps.get(name);
                            if (value != null) {
                                builder.header(name, value);
                            }
                        }
                    }

                    // Removals use PUT on "/deleteAssociation", while additions use POST on
                    // "/addAssociation".
                    builder.put(Entity.text(""));
                } catch (Exception e) {
                	LOGGER.log(Level.WARNING, "Error while updating de-activation metadata association for activation ID {0} - {1}", new Object[] {activationObject.getActivationId(), e.getMessage()});
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to update activation metadata association due to {0}", new Object[] {e.getMessage()});
        }
        finally {
        	if (jaxrsClient != null)  {
        		jaxrsClient.close();
        	}
        }
    }
}
