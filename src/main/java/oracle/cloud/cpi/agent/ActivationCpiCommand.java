/*
 * Command of type ACTIVATION that, when it runs as a request, unpacks a list of serialized
 * messages and stores the endpoint artifacts each one carries. For every message that has data, it
 * reads the composite, agent group, endpoint and activation id headers. It then saves an
 * activation object whose direction depends on whether the runtime class is an
 * InboundActivationCpiCommand, and localizes that object's JCA artifacts. The payload is then
 * replaced with "success" or with the exception that stopped processing, and the command is marked
 * as a response.
 */
package oracle.cloud.cpi.agent;

import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.agent.store.ActivationObject;
import oracle.cloud.cpi.agent.store.AgentStore;
import oracle.cloud.cpi.agent.store.Artifacts;
import oracle.cloud.cpi.agent.store.FileActivationObject;
import oracle.cloud.cpi.agent.store.FileAgentStore;
import oracle.cloud.cpi.agent.store.StoreUtils;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.invoke.api.JcaInvocationFactory;
import oracle.cloud.cpi.invoke.api.JcaReferenceCache;

public class ActivationCpiCommand extends AbstractCpiCommand {

    private static final long serialVersionUID = -4291176938765769783L;
    private static final Logger LOGGER =
        Logger.getLogger(ActivationCpiCommand.class.getName());

    /**
     * These three fields are overwritten for each message that has data. After execute() they hold
     * the values of the last such message.
     */
    protected String compName = null;
    protected String agentGroup = null;
    protected String endpointName = null;

    public ActivationCpiCommand() {
        super(UUID.randomUUID().toString());
        setType(CpiCommandType.ACTIVATION);
    }

    public void execute() {
        LOGGER.log(Level.INFO, " {0} Command Executed...", "Activation");
        // A response only gets logged; no work is done for it.
        if (isResponse()) {
            LOGGER.log(Level.INFO, " Processing {0} command response...",
                       "Activation");
        } else {
            LOGGER.log(Level.INFO, " Processing {0} command request...",
                       "Activation");
            doRequest();
            // doRequest() catches every Exception and stores it as the payload, so both success
            // and failure end up marked as a response.
            this.setResponse(true);
        }
    }

    private void doRequest() {
        CpiMessage m = null;
        try {
            // The payload must be an ArrayList of byte arrays. Any other type fails the cast, and
            // the caught exception becomes the payload.
            ArrayList<byte[]> serializedMessages = (ArrayList<byte[]>) this.getPayload();
            for (byte[] b : serializedMessages) {
                m = AbstractCpiMessage.load(b);
                // Messages without data are skipped, but m still points at them, so the finally
                // block cleans up whichever message was loaded last.
                if (m.getData() != null) {
                    // Each message with data is treated as a JcaCpiMessage, and its fields are
                    // read from its headers map.
                    compName =
                            (String) ((JcaCpiMessage)m).getHeaders().get("COMPOSITE_NAME");
                    agentGroup =
                            (String) ((JcaCpiMessage)m).getHeaders().get("AGENT_GROUP");
                    endpointName =
                            (String) ((JcaCpiMessage)m).getHeaders().get("ENDPOINT_NAME");
                    String activationId =
                        (String) ((JcaCpiMessage)m).getHeaders().get("ACTIVATION_ID");
                    // A store and an artifacts object are created fresh for every message; the
                    // artifacts wrap the message data under its activation id.
                    AgentStore store = FileAgentStore.createAgentStore();
                    Artifacts artifacts =
                        AgentStore.createAgentArtifacts(activationId,
                                                        (byte[]) m.getData());
                    ActivationObject activationObject = null;
                    String fullEndpointName =
                        StoreUtils.getFullEndpointName(compName, endpointName);
                    // The check tests the runtime class, so an InboundActivationCpiCommand or any
                    // subclass of it stores an INBOUND activation, and every other instance stores
                    // OUTBOUND.
                    if (!InboundActivationCpiCommand.class.isInstance(this)) {
                        activationObject =
                                new FileActivationObject(activationId,
                                                         agentGroup, fullEndpointName,
                                                         ActivationObject.Direction.OUTBOUND, artifacts);
                        store.addActivation(activationObject);
                    } else {
                        activationObject =
                                new FileActivationObject(activationId,
                                                         agentGroup, fullEndpointName,
                                                         ActivationObject.Direction.INBOUND, artifacts);
                        store.addActivation(activationObject);
                    }
                    // Localization runs only after the activation has been added to the store.
                    StoreUtils.localizeJCAArtifacts(activationObject);
                }
            }
            // "success" is set only when every message was processed. The first exception ends the
            // loop, and activations already stored stay in place.
            this.setPayload("success");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error in performing activation.", ex);
            setPayload(ex);
        } finally {
            // Only the last loaded message is cleaned up. If the list was empty or the first load
            // failed, m is null, and doJcaCleanup ignores it.
            doJcaCleanup((JcaCpiMessage)m);
        }
    }

    /**
     * The cached invocation and binding reference for the message are removed only when it has a
     * non-empty headers map.
     */
    private void doJcaCleanup(JcaCpiMessage m) {
        if (m != null && m.getHeaders() != null) {
            if (!m.getHeaders().isEmpty()) {
                JcaInvocationFactory.INSTANCE.removeJcaInvocation(m);
                JcaReferenceCache.INSTANCE.removeJCABindingReference(m);
            }
        }
    }

    /**
     * Returns the composite name of the last message that had data, or null until a request has
     * been processed.
     */
    protected String getActivationPath() {
        return compName;
    }
}
