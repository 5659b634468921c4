/*
 * Turns a Properties payload into an application-instance description, opens an on-premises
 * connection through a discovery service, and forwards the whole property set to that connection's
 * "customAdapterRuntime" remote call. execute runs doRequest only while the command is still a
 * request. doRequest replaces the payload with the call's result, or with a caught
 * ConnectivityServiceException, before execute marks the command as a response.
 * getDiscoveryService builds a fresh service context on every call, so nothing is shared between
 * invocations.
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

/**
 * This command is to invoke any custom operation on adapter at CPI
 * 
 */
public class CustomAdapterRuntimeCommand extends AbstractCpiCommand {

    private static final long serialVersionUID = -5965267441146933837L;
    private static final Logger LOGGER = Logger.getLogger(CustomAdapterRuntimeCommand.class.getName());

    public CustomAdapterRuntimeCommand() {
        // Each instance gets a random UUID as its identifier and is typed RUNTIME_SYNC.
        super(UUID.randomUUID().toString());
        setType(CpiCommandType.RUNTIME_SYNC);
    }

    @Override
    public void execute() {
        LOGGER.log(Level.INFO, "[{0}] Command Executed", "CustomAdapterRuntimeCommand".intern());
        // Once the command carries a response, execution only logs, so running a completed command
        // again never repeats the remote call.
        if (isResponse()) {
            LOGGER.log(Level.INFO, "Processing [{0}] command response", "CustomAdapterRuntimeCommand".intern());
        }
        else {
            LOGGER.log(Level.INFO, "Processing [{0}] command request", "CustomAdapterRuntimeCommand".intern());
            doRequest();
            // Set after doRequest so the replaced payload is flagged as the reply, whether it
            // holds a result or an exception.
            setResponse(true);
        }
    }

    private void doRequest() {
        Object result = null;
        try {
            Properties props = (Properties) getPayload();
            CpiUtils.filterPropertiesMap(props);
            // The log uses a copy, so the real properties, password included, still reach the
            // remote call. Only keys equal to "password" ignoring case are dropped, so "PASSWORD"
            // is hidden but "db.password" is logged.
            Properties maskProps = new Properties();
            maskProps.putAll(props);
            maskProps.keySet().removeIf(k -> k.toString().equalsIgnoreCase("password"));
            LOGGER.log(Level.FINER, "Properties used for Application Instance creation {0}", maskProps);
            ApplicationInstance ai = new ApplicationInstance();
            // ConnectionType selects the application type. It and InstanceName are kept out of the
            // connection properties, and every other key becomes an NVPair whose value is passed
            // through String.valueOf.
            ai.setApplicationTypeRef(props.getProperty("ConnectionType"));
            List<NVPair> vals = new ArrayList<>();
            Set keySet = props.keySet(); //String keys
            for (Object o : keySet) {
                String s = (String) o;
                if (s.equals("ConnectionType") || s.equals("InstanceName")) {
                    continue;
                }
                NVPair pair = new NVPair();
                pair.setName(s);
                pair.setValue(String.valueOf(props.get(s)));
                vals.add(pair);
            }
            ai.setConnectionProperty(vals);
            LOGGER.log(Level.FINEST, "Obtaining OnPremisesConnection via DiscoveryService using application instance {0}", ai);
            // The connection is cast to OnPremisesConnection. The remote call then receives the
            // unfiltered props, which still hold ConnectionType and InstanceName.
            OnPremisesConnection conn = (OnPremisesConnection)getDiscoveryService(ai).getConnection();
            LOGGER.log(Level.INFO, "Delegating {0} to on-premises connection {1}", new Object[]{"customAdapterRuntime", conn});
            /* delegate to OnPremisesConnection.remoteCall */
            result = conn.remoteCall("customAdapterRuntime", props);
        }
        catch (ConnectivityServiceException ex) {
            LOGGER.log(Level.SEVERE, "{0} remote call execution failed with exception {1}", new Object[]{"customAdapterRuntime", ex.getMessage()});
            Logger.getLogger(BrowseCpiCommand.class.getName()).log(Level.SEVERE, null, ex);
            // On failure the exception object itself becomes the payload, so the caller tells
            // success from failure by the payload's type.
            result = ex;
        }
        LOGGER.log(Level.INFO, "Response received from {0} remote call execution", new Object[]{"customAdapterRuntime"});
        LOGGER.log(Level.FINEST, "Response from {0} remote call execution {1}", new Object[]{"customAdapterRuntime", result});
        setPayload(result);
    }

    private DiscoveryService getDiscoveryService(ApplicationInstance ai) throws ConnectivityServiceException {
        // The first attempt uses the in-memory DAO factory with null for the other context
        // arguments. Dynamic deployment is switched off on this context and on the fallback
        // context alike.
        ConnectivityServiceContext context = new ConnectivityServiceContext(null, null, CloudConnectivityDAOFactory.DEFAULT_IN_MEMORY_FACTORY);
        context.setContextObject("sdk.enableDynamicDeployment", Boolean.FALSE);
        ConnectivityServiceFactory factory = new ConnectivityServiceFactory(context);
        DiscoveryService service = null;
        try {
            service = factory.getDiscoveryService(ai);
        }
        catch (ConnectivityServiceException ex) {
            /* Ignore and proceed with config framework handling of connection instance */
            LOGGER.log(Level.FINE, "Failed to create DiscoveryService using IN_MEMORY_DAO. " + ex.getMessage());
            LOGGER.log(Level.FINE, "Delegating to config framework instead.");
            // The fallback tries a default context once. If this second lookup also fails, its
            // exception leaves the method and doRequest stores it as the payload.
            context = new ConnectivityServiceContext();
            context.setContextObject("sdk.enableDynamicDeployment", Boolean.FALSE);
            factory = new ConnectivityServiceFactory(context);
            service = factory.getDiscoveryService(ai);
        }
        return service;
    }
}
