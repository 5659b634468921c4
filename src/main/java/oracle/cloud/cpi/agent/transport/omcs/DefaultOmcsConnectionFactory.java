/*
 * Enum singleton that opens a new messaging-service connection on every request and closes
 * connections handed back to it. Every connection targets the one service URI built when the
 * constant is initialized. It keeps no pool, so reset and destroy have nothing to do.
 */
package oracle.cloud.cpi.agent.transport.omcs;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.common.core.CpiException;

/**
 * Factory to create new connections to the messaging service.
 */
public enum DefaultOmcsConnectionFactory implements OmcsConnectionFactory {
    INSTANCE;

    private static final Logger LOGGER = Logger.getLogger(DefaultOmcsConnectionFactory.class.getName());

    private OmcsMessagingServiceURI omcsMessagingServiceURI;

    DefaultOmcsConnectionFactory() {
        init();
    }

    private void init() {
        this.omcsMessagingServiceURI = new OmcsMessagingServiceURI();
    }

    @Override
    public void reset() {
    }

    @Override
    public OmcsConnection createOmcsConnection() throws CpiException {
        try {
            LOGGER.log(Level.INFO, "Creating a new connection for Messaging Service {0}", omcsMessagingServiceURI);
            OmcsConnection omcsConnection = new OmcsConnection(omcsMessagingServiceURI);
            // Any exception from construction or init is rethrown wrapped in CpiException.
            omcsConnection.init();
            return omcsConnection;
        } catch (Exception e) {
            throw new CpiException(e);
        }
    }

    @Override
    public void destroyOmcsConnection(OmcsConnection omcsConnection) throws CpiException {
        // Logging comes before the null check, so a null argument is logged and then ignored.
        LOGGER.log(Level.INFO, "Destroying connection {0}", omcsConnection);
        if (omcsConnection != null) {
            omcsConnection.close();
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public OmcsMessagingServiceURI getOmcsMessagingServiceUri() {
        return omcsMessagingServiceURI;
    }
}
