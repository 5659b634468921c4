/*
 * Sends one artifact file to an agent and reports whether the agent accepted it. The file at
 * ARTIFACT_LOCATION is read into the message's data, the serialized message becomes the payload of
 * an ActivationCpiCommand, and that command travels wrapped in a RemoteCpiCommand header of a new
 * CpiMessageImpl. The reply is expected to carry a command in the same header, and the payload of
 * that command decides the result. Any failure along the way is logged and reported as false.
 */
package oracle.cloud.cpi.filetransmitter.core;

import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.AbstractCpiCommand;
import oracle.cloud.cpi.agent.ActivationCpiCommand;
import oracle.cloud.cpi.agent.common.CpiConstants;
import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.agent.framework.RemoteCpiCommand;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.CpiMessageImpl;
import oracle.cloud.cpi.common.core.JcaCpiMessage;

/**
 * Sends an activation artifact (the file at the message's ARTIFACT_LOCATION) to the agent's activation channel,
 * as the agent's activation command expects it.
 */
public class FileTransmitter {

    private static final Logger LOGGER = Logger.getLogger(FileTransmitter.class.getName());

    private final FileTransmitterOmcsChannel channel;

    /**
     * Package-private, so instances come from FileTransmitterFactory or other classes of this
     * package.
     */
    FileTransmitter(FileTransmitterOmcsChannel channel) {
        this.channel = channel;
    }

    /**
     * @return true when the agent stored the file
     */
    public boolean sendFiles(JcaCpiMessage message) {
        try {
            // A missing header makes the URL constructor throw MalformedURLException, which ends
            // as false.
            String location = (String) message.getHeaders().get(CpiMessage.ARTIFACT_LOCATION);
            // Replaces the caller's message data with the file bytes; this must happen before the
            // serialization below so the bytes are sent.
            message.setData(FileOperationsFactory.createFileOperationsFactory().createFileOperations()
                                .read(new URL(location)));
            ArrayList<byte[]> payload = new ArrayList<>();
            payload.add(AbstractCpiMessage.serialize(message));
            AbstractCpiCommand command = new ActivationCpiCommand();
            command.setPayload(payload);
            CpiMessage packet = new CpiMessageImpl();
            packet.getHeaders().put(CpiConstants.CPI_MSG_HDR_COMMAND, new RemoteCpiCommand(command));
            packet.getHeaders().put(CpiConstants.CPI_MSG_HDR_COMMAND_TYPE, CpiCommandType.ACTIVATION);
            String namespace = CpiUtils.getNamespace((String) message.getHeaders().get(CpiConstants.HDR_AGENT_GROUP));
            // The namespace of the agent group is a prefix: "ns1" gives "ns1_" followed by the
            // activation channel name, and null gives the channel name alone. The name ends with
            // the suffix that CpiOmcsUtils.getResponseTimeout matches for the activation timeout.
            String destination = (namespace == null ? "" : namespace + "_") + CpiConstants.CPI_ACTIVATION_CHANNEL_NAME;
            CpiMessage response = channel.send(destination, packet);
            // A reply without the command header throws NullPointerException here, which is caught
            // and gives false.
            Object result = ((AbstractCpiCommand) ((RemoteCpiCommand) response.getHeaders()
                .get(CpiConstants.CPI_MSG_HDR_COMMAND)).getWrappedCommand()).getPayload();
            LOGGER.log(Level.INFO, "Artifact {0} sent: {1}", new Object[] {location, result});
            // Only the exact payload "success" counts; null or any other value gives false.
            return "success".equals(result);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to send activation artifact", e);
            return false;
        }
    }
}
