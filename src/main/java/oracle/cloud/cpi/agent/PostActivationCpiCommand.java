/*
 * Activates an inbound endpoint once a deployment is in place. On a request, execute reads
 * ACTIVATION_ID, COMPOSITE_NAME and ENDPOINT_NAME from the Properties payload. It then builds an
 * inbound FileActivationObject for the combined endpoint name and asks the shared JCA inbound
 * handler factory for that object's handler to activate. The payload is replaced by "success" or
 * by the exception thrown, and the command is then marked as a response.
 */
package oracle.cloud.cpi.agent;

import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.agent.inbound.JcaInboundHandler;
import oracle.cloud.cpi.agent.inbound.JcaInboundHandlerFactory;
import oracle.cloud.cpi.agent.store.ActivationObject;
import oracle.cloud.cpi.agent.store.FileActivationObject;
import oracle.cloud.cpi.agent.store.StoreUtils;

public class PostActivationCpiCommand extends AbstractCpiCommand {

    private static final long serialVersionUID = -320030130623275481L;
    private static final Logger LOGGER = Logger.getLogger(PostActivationCpiCommand.class.getName());

    public PostActivationCpiCommand() {
        // Each instance gets a random UUID identifier and is typed as an activation command.
        super(UUID.randomUUID().toString());
        this.setType(CpiCommandType.ACTIVATION);
    }

    @Override
    public void execute() {
        LOGGER.log(Level.INFO, " {0} Command Executed...", "PostActivation");
        if (this.isResponse()) {
            LOGGER.log(Level.INFO, " Processing {0} command response...", "PostActivation");
        } else {
            LOGGER.log(Level.INFO, " Processing {0} command request...", "PostActivation");
            doRequest();
            this.setResponse(true);
        }
    }

    private void doRequest() {
        Properties props = (Properties) this.getPayload();
        // Absent keys yield null, which is passed on unchecked; any failure that follows is caught
        // in the block below.
        String activationId = props.getProperty("ACTIVATION_ID");
        String compositeName = props.getProperty("COMPOSITE_NAME");
        String endpointName = props.getProperty("ENDPOINT_NAME");
        //Activate the inbound endpoint
        try {
            postActivationOperation(activationId, compositeName, endpointName);
            this.setPayload("success");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while performing post activation operation", e);
            this.setPayload(e);
        }
    }

    private void postActivationOperation(String activationId, String compositeName,
            String endpointName) throws Exception {
        String fullEndpointName
                = StoreUtils.getFullEndpointName(compositeName, endpointName);
        // Only the activation id, the full endpoint name and the INBOUND direction are supplied;
        // the other two arguments are null.
        ActivationObject activationObject
                = new FileActivationObject(activationId, null, fullEndpointName, ActivationObject.Direction.INBOUND, null);
        LOGGER.log(Level.INFO, "PostActivation executed for key {0}",
                StoreUtils.getUniqueKey(activationObject));
        JcaInboundHandler handler = JcaInboundHandlerFactory.INSTANCE
                .getJCAInboundHandler(activationObject);
        handler.activate();
    }

}
