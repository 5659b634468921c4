/*
 * Resolves the messaging service URI, user and password from one of three sources: the shared
 * configuration properties, an explicit host, port, service id and tenant id, or an explicit URI.
 * Each getter uses the value held by the instance when it is non-empty. Otherwise,
 * CpiUtils.isOnPremise chooses between the on-premise and SaaS fallbacks. For the URI, a full uri
 * wins, then one built from the host parts; only the SaaS path has a further fallback to CpiUtils.
 * getURI throws when no URI resolves, and toString delegates to it.
 */
package oracle.cloud.cpi.agent.common;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.util.CpiConfigEnum;
import oracle.cloud.cpi.agent.util.CpiUtils;

public class OmcsMessagingServiceURI {

    private final static Logger LOGGER = Logger.getLogger(OmcsMessagingServiceURI.class.getName());

    public final static String OMCS_URI = "omcsUri";
    public final static String OMCS_USER = "omcsUser";
    public final static String OMCS_PASSWORD = "omcsPassword";
    public final static String OMCS_HOST = "omcsHost";

    /**
     * All fields are final. A port of -1 means it was never given or could not be parsed.
     */
    private final String host;
    private final String serviceId;
    private final String tenantId;
    private final String user;
    private final String password;
    private final String uri;
    private final int port;
   
    public OmcsMessagingServiceURI() {
        Properties props = CpiConfigEnum.INSTANCE.getProperties();
        this.uri = props.getProperty(OMCS_URI);   
        this.host = props.getProperty(OMCS_HOST);
        // The service id, tenant id and port are read under inline keys that have no public
        // constant.
        this.serviceId = props.getProperty("omcsServiceId");
        this.tenantId = props.getProperty("omcsTenantId");
        this.user = props.getProperty(OMCS_USER);   
        this.password = props.getProperty(OMCS_PASSWORD);
        this.port = getPort(props.getProperty("omcsPort"));
    }

    /**
     * The uri is left null, so getURI builds the URI from these parts whenever the host is
     * non-empty.
     */
    public OmcsMessagingServiceURI(final String host, final int port, final String serviceId, final String tenantId, final String user, final String password) {
        this.host = host;
        this.serviceId = serviceId;
        this.tenantId = tenantId;
        this.user = user;
        this.password = password;
        this.port = port;
        this.uri = null;
    }

    /**
     * The host parts are null, so the on-premise path resolves only this uri, and the SaaS path
     * falls back to CpiUtils when it is empty.
     */
    public OmcsMessagingServiceURI(String uri, String user, String password) {
        this.uri = uri;
        this.user = user;
        this.password = password;
        this.host = null;
        this.serviceId = null;
        this.tenantId = null;
        this.port = -1;        
    }
    
    /**
     * Integer.parseInt throws NumberFormatException for null as well as non-numeric text, so
     * "8080" gives 8080 while a null or "abc" gives -1.
     */
    private int getPort(final String port) {
        int intPort = -1;
        try {
            intPort = Integer.parseInt(port);
        } catch(NumberFormatException nfe) {
            intPort = -1;
        }
        return intPort;
    }

    public String getUser() {
        if (CpiUtils.isOnPremise()) {
            return getAgentUser();
        } else {
           return getSaasAgentUser();
        }
    }

    /**
     * An explicit user wins. Otherwise, the user comes from the agent's CSF credential map under
     * the username key.
     */
    private String getAgentUser() {
        if (this.user != null && !this.user.isEmpty()) {
            return this.user;
        }
        return (String) CpiUtils.getAgentCSFCredentials().get(CpiConstants.CPI_AGENT_MAPUSER_PROP);
    }

    /**
     * If the SaaS credential map is null, the result is null rather than an exception.
     */
    private String getSaasAgentUser() {
        if (this.user != null && !this.user.isEmpty()) {
            return this.user;
        }
        Map credentials = CpiUtils.getSaasAgentCSFCredentials();
        return credentials == null ? null : (String) credentials.get(CpiConstants.CPI_AGENT_MAPUSER_PROP);
    }
    
    /**
     * The password is chosen the same way as the user: the explicit value first, then the
     * credential map for on-premise or SaaS.
     */
    public String getPassword() {
        if (CpiUtils.isOnPremise()) {
            return getAgentPassword();
        } else {
            return getSaasAgentPassword();
        }
    }

    private String getAgentPassword() {
        if (this.password != null && !this.password.isEmpty()) {
            return this.password;
        }
        return (String) CpiUtils.getAgentCSFCredentials().get(CpiConstants.CPI_AGENT_MAPPASSWORD_PROP);
    }

    private String getSaasAgentPassword() {
        if (this.password != null && !this.password.isEmpty()) {
            return this.password;
        }
        Map credentials = CpiUtils.getSaasAgentCSFCredentials();
        return credentials == null ? null : (String) credentials.get(CpiConstants.CPI_AGENT_MAPPASSWORD_PROP);
    }
    
    /**
     * The resolved URI is logged at FINEST before the check. A null or empty result ends in
     * IllegalArgumentException.
     */
    public String getURI() {
        String serviceUri;
        if (CpiUtils.isOnPremise()) {
            serviceUri = getAgentOmcsUri();
        } else {
            serviceUri = getSaasAgentOmcsUri();
        }
        LOGGER.log(Level.FINEST, "Using Messaging Service URI {0}", serviceUri);
        if (serviceUri != null && !serviceUri.isEmpty()) {
            return serviceUri;            
        }
        throw new IllegalArgumentException("Messaging service URI cannot be null");
    }
    
    /**
     * For SaaS the order is: explicit uri, then a URI built from the host when the host is set,
     * then the URI that CpiUtils provides.
     */
    private String getSaasAgentOmcsUri() {
        if (this.uri != null && !this.uri.isEmpty()) {
            return this.uri;
        } 
        if (this.host != null && !this.host.isEmpty()) {
            LOGGER.log(Level.FINER, "Property {0} not defined. Will use property {1} instead.", new Object[] {OMCS_URI, OMCS_HOST});
            return getMessagingServiceUrl(); 
        } 
        return CpiUtils.getSaasAgentOmcsUri();
    }
    
    /**
     * Returns null when neither uri nor host is set, which makes getURI throw.
     */
    private String getAgentOmcsUri() {
        if (this.uri != null && !this.uri.isEmpty()) {
            return this.uri;            
        }
        if (this.host == null || this.host.isEmpty()) {
            return null;
        }
        LOGGER.log(Level.FINER, "Property {0} not defined. Will use property {1} instead.", new Object[] {OMCS_URI, OMCS_HOST});
        return getMessagingServiceUrl();	
    }

    /**
     * Because this calls getURI, printing or logging an instance with no resolvable URI throws
     * IllegalArgumentException.
     */
    @Override
    public String toString() {
        return getURI();
    }

    private String getMessagingServiceUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("http://");
        builder.append(host);
        builder.append(":");
        builder.append(port);
        builder.append("/messaging/");
        builder.append(serviceId);
        builder.append("-");
        builder.append(tenantId);
        return builder.toString();
    }
}
