/*
 * Tears down an inbound activation named in a Properties payload. The in-memory inbound handler is
 * removed first, then the activation's record is deleted from the file-backed agent store. execute
 * runs doRequest only for a request and then marks the command as a response, with "success" or
 * the caught exception as its payload.
 */
package oracle.cloud.cpi.agent;

import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.agent.inbound.JcaInboundHandlerFactory;
import oracle.cloud.cpi.agent.store.ActivationObject;
import oracle.cloud.cpi.agent.store.FileActivationObject;
import oracle.cloud.cpi.agent.store.FileAgentStore;
import oracle.cloud.cpi.agent.store.StoreUtils;

/**
 * This class handles deactivating Jca Inbound Handler object and persisted data
 * in file store for this activation.
 * 
 * 
 */
public class InboundDeactivationCpiCommand extends AbstractCpiCommand {

    private static final long serialVersionUID = 1759223158680195012L;
    private static final Logger LOGGER = Logger.getLogger(InboundDeactivationCpiCommand.class.getName());

    public InboundDeactivationCpiCommand() {
        super(UUID.randomUUID().toString());
        setType(CpiCommandType.DEACTIVATION);
    }

    @Override
    public void execute() {
        LOGGER.log(Level.INFO, " {0} Command Executed...", "InboundDeactivation");
        if (isResponse()) {
            LOGGER.log(Level.INFO, " Processing {0} command response...", "InboundDeactivation");
        }
        else {
            LOGGER.log(Level.INFO, " Processing {0} command request...", "InboundDeactivation");
            doRequest();
            setResponse(true);
        }

    }

    private void doRequest() {
        try {
            Properties props = (Properties) getPayload();
            // get uniquekey to look Inbound Handler
            String compName = (String) props.get("COMPOSITE_NAME");
            String endpointName = (String) props.get("ENDPOINT_NAME");
            String activationId = (String) props.get("ACTIVATION_ID");
            // StoreUtils combines the composite and endpoint names into the single endpoint name
            // carried by the activation object.
            String fullEndpointName = StoreUtils.getFullEndpointName(compName, endpointName);
            // Only the activation id, the full endpoint name and the INBOUND direction are filled
            // in. This one object is the lookup key for both the handler factory and the store.
            ActivationObject activationObject = new FileActivationObject(activationId, null, fullEndpointName, ActivationObject.Direction.INBOUND, null);

            // Handler removal runs before store deletion. If removal throws, the stored record is
            // kept and the exception becomes the payload.
            JcaInboundHandlerFactory.INSTANCE.removeJCAInboundHandler(activationObject);
            // remove from persistence store
            FileAgentStore.createAgentStore().deleteActivation(activationObject);
            // "success" is set only after both steps complete. The key logged next is derived from
            // the same activation object.
            setPayload("success");
            LOGGER.log(Level.INFO, "InboundDeactivation done for key [{0}]", StoreUtils.getUniqueKey(activationObject));
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error in performing deactivation.", ex);
            setPayload(ex);
        }
    }
}
