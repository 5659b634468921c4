/*
 * Answers a design-time ping by building an ApplicationInstance from the Properties payload,
 * obtaining an on-premises connection through a discovery service, and making a remote "ping" call
 * on it. The ConnectionType entry becomes the application type, and every other entry except
 * InstanceName becomes a connection name/value pair. The call's result, or the
 * ConnectivityServiceException that stopped it, replaces the payload, and the command is then
 * flagged as a response. getDiscoveryService first tries an in-memory DAO context and falls back
 * to a default context when that attempt fails.
 */
package oracle.cloud.cpi.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.connectivity.ApplicationInstance;
import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.NVPair;
import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;
import oracle.cloud.connectivity.services.ConnectivityServiceException;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.cloud.connectivity.services.DiscoveryService;
import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.tip.tools.ide.adapters.cloud.api.connection.OnPremisesConnection;

public class PingCpiCommand extends AbstractCpiCommand {

    private static final long serialVersionUID = -4531580738234558627L;
    private static final Logger LOGGER = Logger.getLogger(PingCpiCommand.class.getName());

    public PingCpiCommand() {
        // Each command gets a fresh random UUID as its identifier and is typed as a design-time
        // command.
        super(UUID.randomUUID().toString());

        this.setType(CpiCommandType.DESIGN);
    }

    @Override
    public void execute() {
        LOGGER.log(Level.INFO, " {0} command Executed...", "Ping".intern());
        // A command already marked as a response is only logged, so a request is processed at most
        // once and the same object carries the reply back.
        if (this.isResponse()) {
            LOGGER.log(Level.INFO, " Processing {0} command response...", "Ping".intern());
        } else {
            LOGGER.log(Level.INFO, " Processing {0} command request...", "Ping".intern());
            doRequest();
            this.setResponse(true);
        }
    }

    private void doRequest() {
        Object result = null;
        try {
            // The payload must be a Properties object; only ConnectivityServiceException is caught
            // below, so a failed cast or other runtime error propagates out of execute.
            Properties props = (Properties) this.getPayload();
            CpiUtils.filterPropertiesMap(props);

            // Only the logged copy loses keys equal to "password" in any letter case; the original
            // props keep them for the connection.
            Properties maskProps = new Properties();
            maskProps.putAll(props);
            maskProps.keySet().removeIf(k -> k.toString().equalsIgnoreCase("password"));
            
            LOGGER.log(Level.INFO, "Properties used for Application Instance creation {0}",
                    maskProps);

            ApplicationInstance ai = new ApplicationInstance();
            ai.setApplicationTypeRef(props.getProperty("ConnectionType"));
            List<NVPair> vals = new ArrayList<>();

            // Every key is treated as a String. Example: {ConnectionType=X, InstanceName=Y,
            // host=h} yields type X and the single pair host=h.
            Set keySet = props.keySet();
            for (String s : (Set<String>) keySet) {
                if (s.equals("ConnectionType") || s.equals("InstanceName")) {
                    continue;
                }
                NVPair pair = new NVPair();
                pair.setName(s);
                pair.setValue(props.getProperty(s));
                vals.add(pair);
            }
            ai.setConnectionProperty(vals);

            LOGGER.log(Level.FINEST,
                    "Obtaining OnPremisesConnection via DiscoveryService using application instance {0}",
                    ai);
            // Either attempt in getDiscoveryService may throw; the exception from the fallback
            // attempt ends up as the payload.
            OnPremisesConnection conn = (OnPremisesConnection) getDiscoveryService(ai).getConnection();
            LOGGER.log(Level.INFO, "Delegating {0} command to on-premises connection.",
                    new Object[]{"ping".intern()});
            result = conn.remoteCall("ping".intern(), "");
        } catch (ConnectivityServiceException ex) {
            Logger.getLogger(PingCpiCommand.class.getName()).log(Level.SEVERE, null, ex);
            // The exception object itself becomes the result, so the caller receives it as the
            // response payload in place of a ping reply.
            result = ex;
        }
        LOGGER.log(Level.INFO, "Response from {0} execution {1}",
                new Object[]{"ping".intern(), result});
        
        this.setPayload(result);
    }

    private DiscoveryService getDiscoveryService(ApplicationInstance ai)
            throws ConnectivityServiceException {
        // The first attempt uses the in-memory DAO factory with dynamic deployment disabled.
        ConnectivityServiceContext context
                = new ConnectivityServiceContext(null, null, CloudConnectivityDAOFactory.DEFAULT_IN_MEMORY_FACTORY);
        context.setContextObject("sdk.enableDynamicDeployment", false);
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(context);
        DiscoveryService service = null;
        try {
            service = factory.getDiscoveryService(ai);
        } catch (ConnectivityServiceException ex) {
            LOGGER.log(Level.FINE, "Failed to create DiscoveryService using IN_MEMORY_DAO. "
                    + ex.getMessage());
            LOGGER.log(Level.FINE, "Delegating to config framework instead.");
            // The fallback uses a default context, again with dynamic deployment disabled; if this
            // also fails, its exception propagates to doRequest.
            context = new ConnectivityServiceContext();
            context.setContextObject("sdk.enableDynamicDeployment", false);
            factory = new ConnectivityServiceFactory(context);

            service = factory.getDiscoveryService(ai);
        }
        return service;
    }
}
