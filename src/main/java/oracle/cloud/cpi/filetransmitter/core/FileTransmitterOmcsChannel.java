package oracle.cloud.cpi.filetransmitter.core;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiMessage;

/**
 * Request/response channel to an agent over the messaging service at the channel's URI, with its user and password.
 */
public class FileTransmitterOmcsChannel {

    private static final Logger LOGGER = Logger.getLogger(FileTransmitterOmcsChannel.class.getName());

    private final OmcsMessagingServiceURI uri;

    FileTransmitterOmcsChannel(String uri, String user, String password) {
        this.uri = new OmcsMessagingServiceURI(uri, user, password);
    }

    /**
     * Sends the message to the destination and waits for the answer.
     */
    CpiMessage send(String destination, CpiMessage message) throws Exception {
        OmcsConnection connection = new OmcsConnection(uri);
        try {
            connection.init();
            LOGGER.log(Level.INFO, "Sending {0} to {1} on {2}", new Object[] {message, destination, uri});
            return connection.send(null, destination, AbstractCpiMessage.serialize(message), null, true);
        } finally {
            connection.close();
        }
    }
}
