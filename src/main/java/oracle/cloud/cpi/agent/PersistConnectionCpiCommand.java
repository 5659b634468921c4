/*
 * Stores credentials carried in a Properties payload under a map name and a csfkey. Basic-auth and
 * username-token policies go to the agent's own credential store as a username and password. Every
 * other policy hands a CREDENTIALS Properties object to CredentialStoreServiceImpl. execute runs
 * doRequest once while the command is a request and then flags it as a response.
 */
package oracle.cloud.cpi.agent;

import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.services.CredentialStoreServiceImpl;
import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.agent.util.CpiAgentCredentialStore;

/**
 * This class handles persisting Connection entity.
 * 
 */
public class PersistConnectionCpiCommand extends AbstractCpiCommand {

    private static final long serialVersionUID = 6716097277341934415L;
    private static final Logger LOGGER = Logger.getLogger(PersistConnectionCpiCommand.class.getName());

    public PersistConnectionCpiCommand() {
        super(UUID.randomUUID().toString());
        setType(CpiCommandType.DESIGN);

    }

    @Override
    public void execute() {
        LOGGER.log(Level.INFO, " {0} Command Executed...", "PersistConnection".intern());
        if (isResponse()) {
            LOGGER.log(Level.INFO, " Processing {0} command response...", "PersistConnection".intern());
        }
        else {
            LOGGER.log(Level.INFO, " Processing {0} command request...", "PersistConnection".intern());
            doRequest();
            setResponse(true);
        }
    }

    private void doRequest() {
        try {
            Properties props = (Properties) getPayload();
            // With a null payload nothing is stored, and the payload stays null rather than
            // becoming "success".
            if (props != null) {
                String map = props.getProperty("map");
                String key = props.getProperty("csfkey");
                Object policy = props.get("POLICY");
                // The policy is matched by identity against the two constants. A null policy, or
                // any other policy, falls to the else branch.
                if (policy != null && (policy == SecurityPolicy.BASIC_AUTH || policy == SecurityPolicy.USERNAME_PASSWORD_TOKEN)) {
                    String userName = props.getProperty("username");
                    String password = props.getProperty("password");
                    CpiAgentCredentialStore csfCredStore = new CpiAgentCredentialStore();
                    // The password is passed as a char array. If the password property is absent,
                    // toCharArray throws, and the catch below returns that exception as the
                    // payload.
                    csfCredStore.put(map, key, userName, password.toCharArray());
                }
                else {
                    Object credentials = props.get("CREDENTIALS");
                    // Both casts happen here, so a CREDENTIALS value that is not Properties also
                    // fails into the catch. A null policy reaches setCredentials as null.
                    new CredentialStoreServiceImpl().setCredentials(map, key, (Properties) credentials, (SecurityPolicy) policy);
                }
                LOGGER.log(Level.FINEST, "Successfully updated credential store {0} for key {1}", new Object[] { map, key });
                setPayload("success");

            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error in updating agent credential store.", ex);
            // The caught exception itself is the reply, so callers tell failure from "success" by
            // the payload's type.
            setPayload(ex);
        }
    }

}
