package oracle.cloud.cpi.agent.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import oracle.cloud.connectivity.ConnectivityServiceContext;
import oracle.cloud.connectivity.persistence.CloudConnectivityDAOFactory;
import oracle.cloud.connectivity.services.AdapterRegistrationService;
import oracle.cloud.connectivity.services.ConnectivityServiceFactory;
import oracle.cloud.cpi.agent.AbstractCpiCommand;
import oracle.cloud.cpi.agent.CpiAgentFactory;
import oracle.cloud.cpi.agent.common.CpiConstants;
import oracle.cloud.cpi.agent.framework.RemoteCpiCommand;
import oracle.cloud.cpi.agent.transport.util.AgentJerseyClientWrapper;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.common.util.CompressionUtil;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;

/**
 * Settings, credentials and OIC REST helpers of the agent. Settings come from {@link CpiConfigEnum}; where a
 * {@link CpiConstants} system property exists it takes precedence over the settings file.
 */
public final class CpiUtils {

    private static final Logger LOGGER = Logger.getLogger(CpiUtils.class.getName());

    /** Credential store map and keys of the OIC (app id) and messaging service credentials. */
    private static final String CSF_MAP = "oracle.cloud.cpi.agent";
    /**
     * Keys under CSF_MAP in the credential store: the OIC credentials and the messaging service
     * credentials.
     */
    private static final String CSF_KEY_OIC = "oic";
    private static final String CSF_KEY_OMCS = "omcs";

    private static final String PROP_ICS_REST_BASE_URI = "icsRESTBaseURI";
    private static final String PROP_OIC_USER = "oicUsername";
    private static final String PROP_OIC_PASSWORD = "oicPassword";
    private static final String DEFAULT_DATA_SOURCE = "jdbc/SOALocalTxDataSource";
    private static final int DEFAULT_POOL_MAX_LIMIT = 20;
    /**
     * Milliseconds between decommission checks.
     */
    private static final long DECOMMISSION_RETRY_INTERVAL = 5000;
    /**
     * Window in milliseconds in which another instance's poll would show.
     */
    private static final long ALREADY_RUNNING_CHECK_INTERVAL = 15000;

    /**
     * Volatile so that a token set by one thread is seen by the others.
     */
    private static volatile String authToken;

    private CpiUtils() {
    }

    // ---------------------------------------------------------------- settings

    public static String getConfigurationProperty(String key) {
        // Settings file only. No system property is consulted here.
        return CpiConfigEnum.INSTANCE.getProperties().getProperty(key);
    }

    private static String getSetting(String sysProp, String key, String defaultValue) {
        // A null sysProp means the setting has no system property override.
        String value = sysProp == null ? null : System.getProperty(sysProp);
        if (value == null) {
            value = getConfigurationProperty(key);
        }
        // Blank counts as unset, and values are trimmed. For example, " 30 " gives "30" and "  "
        // gives the default.
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    private static long getLongSetting(String sysProp, String key, long defaultValue) {
        try {
            // The default goes through the same parse. An unparsable value such as "abc" logs a
            // warning and returns the default.
            return Long.parseLong(getSetting(sysProp, key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "Invalid value for setting {0}. Using {1}.", new Object[] {key, defaultValue});
            return defaultValue;
        }
    }

    public static String getAgentHome() {
        // Null when neither this property nor a domain home via setAgentHome is set. Paths.get
        // then throws a NullPointerException in getAgentDataHome and getUpgradedVersionFile.
        return System.getProperty(CpiConstants.CPI_AGENT_HOME_SYS_PROP);
    }

    /**
     * Defaults the agent home to the domain home.
     */
    public static void setAgentHome() {
        String domainHome = System.getProperty(CpiConstants.CPI_DOMAIN_HOME_SYS_PROP);
        if (domainHome != null) {
            // Overwrites an agent home that is already set. Nothing changes when no domain home is
            // set.
            System.setProperty(CpiConstants.CPI_AGENT_HOME_SYS_PROP, domainHome);
        }
    }

    public static boolean isOnPremise() {
        // The agent home marks the on-premise side. The cloud side runs without one.
        return getAgentHome() != null;
    }

    /**
     * @return the folder holding the stored activation artifacts
     */
    public static String getAgentDataHome() {
        return Paths.get(getAgentHome(), "agent", "data").toString();
    }

    public static String getAgentInstanceId() {
        return getConfigurationProperty(CpiConstants.CPI_AGENT_INSTANCE_PROP);
    }

    /**
     * @return the agent group (namespace) of this agent
     */
    public static String getNamespace() {
        return getSetting(CpiConstants.CPI_AGENT_NAMESPACE_SYS_PROP, CpiConstants.CPI_AGENT_NAMESPACE_PROP, null);
    }

    /**
     * @return the given namespace, or this agent's own one when none is given (null on the cloud side: no prefix)
     */
    public static String getNamespace(String namespace) {
        return namespace != null ? namespace : getNamespace();
    }

    public static String concatAgentGroupInstanceId() {
        // With no namespace set this gives "null:" followed by the instance id.
        return getNamespace() + ":" + getAgentInstanceId();
    }

    public static boolean isAQBackend() {
        // Only "OMCS", in any case, selects the messaging service. A missing or other value means
        // AQ.
        return !"OMCS".equalsIgnoreCase(getSetting(null, "transportType", "AQ"));
    }

    public static int getWorkersThreadCount() {
        // The int cast drops the high bits of values outside the int range. For example,
        // 4294967297 becomes 1.
        return (int) getLongSetting(null, CpiConstants.CPI_AGENT_NUMBER_OF_WORKERS,
                                    CpiConstants.CPI_AGENT_TOTAL_WORKERS_THREAD_COUNT);
    }

    public static long getPollInterval() {
        return getLongSetting(CpiConstants.CPI_AGENT_POLL_INTERVAL_SYS_PROP, CpiConstants.CPI_AGENT_POLL_INTERVAL_PROP,
                              CpiConstants.AGENT_POLL_INTERVAL_DEFAULT);
    }

    public static int getPollReceiveTimeout() {
        return (int) getLongSetting(CpiConstants.CPI_AGENT_POLL_RECEIVE_TIMEOUT_SYS_PROP,
                                    CpiConstants.CPI_AGENT_POLL_RECEIVE_TIMEOUT_PROP,
                                    CpiConstants.AGENT_POLL_RECEIVE_TIMEOUT_DEFAULT);
    }

    public static int getNumResponseRetries() {
        return (int) getLongSetting(CpiConstants.CPI_AGENT_RESPONSE_RETRIES_NUM_SYS_PROP,
                                    CpiConstants.CPI_AGENT_RESPONSE_RETRIES_NUM_PROP,
                                    CpiConstants.AGENT_RESPONSE_RETRIES_NUM_DEFAULT);
    }

    public static int getAgentConnectionPoolMaxLimit() {
        return (int) getLongSetting(null, "agentConnectionPoolMaxLimit", DEFAULT_POOL_MAX_LIMIT);
    }

    public static int getSaasAgentConnectionPoolMaxLimit() {
        return (int) getLongSetting(null, "saasAgentConnectionPoolMaxLimit", DEFAULT_POOL_MAX_LIMIT);
    }

    public static String getPayloadSizeThreshold() {
        // Returned as text. The caller parses it.
        return getSetting(null, "payloadSizeThreshold", "10000000");
    }

    public static String isAsyncDeactivation() {
        return getSetting(null, "asyncDeactivation", "false");
    }

    /**
     * @return the password of the agent's key and trust store agent/cert/keystore.jks
     */
    public static String getKeystorePassword() {
        return getSetting(null, "keystorePassword", "changeit");
    }

    public static boolean isAutoUpgradeEnabled() {
        return Boolean.parseBoolean(getSetting(null, CpiConstants.CPI_AGENT_FEATURE_AUTO_UPGRADE, "false"));
    }

    /**
     * @return true when the agent stops on every lasting HTTP error, not only on those of a decommissioned instance
     */
    public static boolean isAgentTerminationOnAllErrorCodes() {
        // Only "ALL", in any case, turns this on. Unset means off.
        return "ALL".equalsIgnoreCase(getSetting(null, CpiConstants.CPI_AGENT_TERMINATION_ERROR_CODES_PROP, null));
    }

    /**
     * Decides whether errors that lasted elapsedMs mean this instance was decommissioned. Below the limit it waits
     * before the caller retries.
     */
    public static boolean canTerminateDecommissionedInstance(long elapsedMs, boolean terminateOnAllErrors) {
        // At or past the limit the caller stops at once, with no wait.
        if (elapsedMs >= CpiConstants.CPI_AGENT_THREAD_STUCK_INTERVAL) {
            LOGGER.log(Level.SEVERE, "OIC refused this agent instance for {0} ms. Treating it as decommissioned.",
                       elapsedMs);
            return true;
        }
        try {
            // Blocks the caller for 5 seconds so that retries are spaced out.
            Thread.sleep(DECOMMISSION_RETRY_INTERVAL);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The method then returns false before the
            // full wait.
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /**
     * @return the version the agent patcher installed (file upgrade/version under the agent home), or null
     */
    public static String getUpgradedVersion() {
        Path file = getUpgradedVersionFile();
        try {
            // Trimmed, so a trailing line break in the file does not make it differ from the
            // version setting.
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to read the upgraded agent version: {0}", e.getMessage());
            return null;
        }
    }

    public static Path getUpgradedVersionFile() {
        return Paths.get(getAgentHome(), "upgrade", "version");
    }

    public static void updateAgentVersionProperty(String version) throws IOException {
        // Stores the shared in-memory settings, so every change held there is written too.
        // Properties.store drops the file's comments and key order.
        Properties props = CpiConfigEnum.INSTANCE.getProperties();
        props.setProperty(CpiConstants.CPI_AGENT_VERSION_PROP, version);
        Path file = CpiConfigEnum.INSTANCE.getConfigFile();
        // Truncates the settings file before writing. A failure while storing leaves it
        // incomplete.
        try (OutputStream out = Files.newOutputStream(file)) {
            props.store(out, "Agent settings");
        }
    }

    /**
     * Sets the JVM's HTTP(S) proxy from the settings proxyHost, proxyPort and nonProxyHosts.
     */
    public static void setProxy() {
        String host = getConfigurationProperty("proxyHost");
        // With no proxyHost, the JVM's proxy properties stay as they are.
        if (host == null || host.isEmpty()) {
            return;
        }
        String port = getSetting(null, "proxyPort", "80");
        String nonProxyHosts = getSetting(null, "nonProxyHosts", "localhost|127.0.0.1");
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", host);
            System.setProperty(scheme + ".proxyPort", port);
        }
        // The JVM also applies http.nonProxyHosts to HTTPS, so one property covers both schemes.
        System.setProperty("http.nonProxyHosts", nonProxyHosts);
        LOGGER.log(Level.INFO, "Using proxy {0}:{1}", new Object[] {host, port});
    }

    // ------------------------------------------------------------- destinations

    public static String getActivationDestinationName(boolean isAQ) {
        return isAQ ? "CPI_AC_Q" : CpiConstants.CPI_ACTIVATION_CHANNEL_NAME;
    }

    public static String getC2GRuntimeDestinationName(boolean isAQ) {
        return isAQ ? "CPIC2G_RQ" : CpiConstants.CPI_RUNTIME_REQ_RES_CHANNEL;
    }

    public static String getG2CRuntimeDestinationName(boolean isAQ) {
        return isAQ ? "CPIG2C_RQ" : CpiConstants.CPI_G2C_RUNTIME_CHANNEL;
    }

    public static String getG2CSyncReqResDestinationName(boolean isAQ) {
        // On AQ, sync requests share the G2C runtime queue.
        return isAQ ? "CPIG2C_RQ" : CpiConstants.CPI_G2C_SYNC_REQ_RES_CHANNEL;
    }

    // ------------------------------------------------------------- credentials

    /**
     * @return the OIC credentials of the settings (oicUsername, oicPassword)
     */
    public static Map<String, String> getICSCredentials() {
        Map<String, String> credentials = new HashMap<>();
        // Values are null where the settings lack oicUsername or oicPassword.
        credentials.put(CpiConstants.CPI_AGENT_MAPUSER_PROP, getConfigurationProperty(PROP_OIC_USER));
        credentials.put(CpiConstants.CPI_AGENT_MAPPASSWORD_PROP, getConfigurationProperty(PROP_OIC_PASSWORD));
        return credentials;
    }

    public static void initializeCredentialStore(Map<String, String> credentials) throws Exception {
        // Both values must be present. A null password fails at toCharArray, and a null user fails
        // when the store sets the property.
        new CpiAgentCredentialStore().put(CSF_MAP, CSF_KEY_OIC, credentials.get(CpiConstants.CPI_AGENT_MAPUSER_PROP),
                                          credentials.get(CpiConstants.CPI_AGENT_MAPPASSWORD_PROP).toCharArray());
    }

    /**
     * @return the OIC credentials of this agent instance from the credential store, or null when none are stored
     */
    public static Map getAgentAppIdCredentials() {
        return readStore(CSF_KEY_OIC);
    }

    /**
     * @return the stored OIC credentials while an upgrade recorded by the agent patcher is pending (its version is not
     *         yet the onPremiseAgentVersion setting), else null
     */
    public static Map<String, String> getAppIDForWindows() {
        String upgraded = getUpgradedVersion();
        // Also null when no upgrade is recorded, or when the recorded version already equals the
        // version setting.
        if (upgraded == null || upgraded.equals(getConfigurationProperty(CpiConstants.CPI_AGENT_VERSION_PROP))) {
            return null;
        }
        return readStore(CSF_KEY_OIC);
    }

    public static String getUsername() {
        Map credentials = getAgentAppIdCredentials();
        // Each call reads the store file again.
        return credentials == null ? null : (String) credentials.get(CpiConstants.CPI_AGENT_MAPUSER_PROP);
    }

    public static String getPassword() {
        Map credentials = getAgentAppIdCredentials();
        return credentials == null ? null : (String) credentials.get(CpiConstants.CPI_AGENT_MAPPASSWORD_PROP);
    }

    /**
     * @return the messaging service credentials of the agent's credential store (empty when none are stored)
     */
    public static Map getAgentCSFCredentials() {
        Map<String, String> credentials = readStore(CSF_KEY_OMCS);
        // Callers get an empty map instead of null, also when reading the store failed.
        return credentials == null ? new HashMap<String, String>() : credentials;
    }

    /**
     * @return the messaging service credentials of the cloud side's credential store, or null
     */
    public static Map getSaasAgentCSFCredentials() {
        return readStore(CSF_KEY_OMCS);
    }

    private static Map<String, String> readStore(String key) {
        try {
            // Any read failure is logged and becomes null, the same as nothing stored.
            return new CpiAgentCredentialStore().get(CSF_MAP, key);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the credential store: {0}", e.getMessage());
            return null;
        }
    }

    // ----------------------------------------------------------------- OIC REST

    /**
     * @return a client wrapper authenticating with the credentials ("username" and "password"), if there are any
     */
    public static AgentJerseyClientWrapper createClientWrapper(Map credentials) {
        AgentJerseyClientWrapper wrapper = new AgentJerseyClientWrapper();
        // With null credentials the client sends no user name or password.
        if (credentials != null) {
            wrapper.setUsernamePassword((String) credentials.get(CpiConstants.CPI_AGENT_MAPUSER_PROP),
                                        (String) credentials.get(CpiConstants.CPI_AGENT_MAPPASSWORD_PROP));
        }
        return wrapper;
    }

    /**
     * @return base of the agent resources of OIC's REST API
     */
    public static String getAgentRestBaseURI() {
        // An unset icsRESTBaseURI gives "null/ccapi/agent/v1".
        return getConfigurationProperty(PROP_ICS_REST_BASE_URI) + "/ccapi/agent/v1";
    }

    /**
     * @return base of the AQ bridge resources (/enqueue, /dequeue, /requestResponse) of OIC
     */
    public static String getSaasAgentAQUri() {
        return getAgentRestBaseURI() + "/aq";
    }

    /**
     * @return the agent artifacts resource; ends with "/" so that an activation id can be appended
     */
    public static String getAgentArtifactsURI() {
        return getAgentRestBaseURI() + "/artifacts/";
    }

    private static String getAgentInstanceURI() {
        // A missing namespace or instance id appears as "null" in the path.
        return getAgentRestBaseURI() + "/agentgroups/" + getNamespace() + "/instances/" + getAgentInstanceId();
    }

    /**
     * Asks OIC whether this agent instance is active elsewhere: OIC tells when the instance last polled, and an
     * instance that polls again within 15 seconds is running. Invalid credentials end in the HTTP client's
     * NotAuthorizedException or ForbiddenException.
     */
    public static boolean checkIfAlreadyRunning(Map<String, String> credentials) throws InterruptedException {
        AgentJerseyClientWrapper wrapper = createClientWrapper(credentials);
        try {
            WebTarget lastPoll = wrapper.getClient().target(getAgentInstanceURI() + "/lastPoll");
            // The lastPoll value is only compared as text, so its format does not matter.
            String first = lastPoll.request(MediaType.TEXT_PLAIN).get(String.class);
            // Up to about 15 requests one second apart. The check can take 15 seconds plus the
            // request times.
            long deadline = System.currentTimeMillis() + ALREADY_RUNNING_CHECK_INTERVAL;
            while (System.currentTimeMillis() < deadline) {
                Thread.sleep(1000);
                // Any change means some instance polled in the meantime.
                if (!first.equals(lastPoll.request(MediaType.TEXT_PLAIN).get(String.class))) {
                    return true;
                }
            }
            return false;
        } finally {
            // Closed on every path, including exceptions from the requests.
            wrapper.close();
        }
    }

    public static void updateAgentInstanceVersion(Map<String, String> credentials, String version) throws Exception {
        AgentJerseyClientWrapper wrapper = createClientWrapper(credentials);
        try {
            wrapper.getClient().target(getAgentInstanceURI() + "/version").request(MediaType.TEXT_PLAIN)
                .put(Entity.text(version), String.class);
        } finally {
            wrapper.close();
        }
    }

    /**
     * @return a new access token from OIC, or null when none could be obtained
     */
    public static String createAuthToken() {
        Map credentials = getAgentAppIdCredentials();
        if (credentials == null) {
            return null;
        }
        AgentJerseyClientWrapper wrapper = createClientWrapper(credentials);
        try {
            return wrapper.getClient().target(getAgentRestBaseURI() + "/token").request(MediaType.TEXT_PLAIN)
                .post(Entity.text(""), String.class);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to obtain an access token: {0}", e.getMessage());
            return null;
        } finally {
            wrapper.close();
        }
    }

    public static void setAuthToken(String token) {
        authToken = token;
    }

    // ------------------------------------------------------------------- misc

    public static byte[] compress(byte[] data) throws IOException {
        return CompressionUtil.compress(data);
    }

    public static byte[] uncompress(byte[] data, boolean compressed) throws IOException {
        return compressed ? CompressionUtil.uncompress(data) : data;
    }

    /**
     * Drops entries that are not String to String or have a blank value, and trims the values, so that the
     * request properties can be read as plain String settings.
     */
    public static void filterPropertiesMap(Properties properties) {
        // The keys are copied first so that entries can be removed and replaced while iterating.
        List<Object> keys = new ArrayList<>(properties.keySet());
        for (Object key : keys) {
            Object value = properties.get(key);
            // Entries added with put under non-String keys or values are removed. Keys held only
            // in the defaults are not in keySet and stay.
            if (!(key instanceof String) || !(value instanceof String) || ((String) value).trim().isEmpty()) {
                properties.remove(key);
            } else {
                properties.put(key, ((String) value).trim());
            }
        }
    }

    /**
     * @return "composite endpoint" of the JCA message a command message carries, or null
     */
    public static String getEndpointInfo(CpiMessage message) {
        try {
            // A missing header or an unexpected payload type ends in the catch and yields null.
            RemoteCpiCommand command = (RemoteCpiCommand) message.getHeaders().get(CpiConstants.CPI_MSG_HDR_COMMAND);
            JcaCpiMessage jcaMessage = (JcaCpiMessage) ((AbstractCpiCommand) command.getWrappedCommand()).getPayload();
            // A missing composite or endpoint header appears as "null".
            return jcaMessage.getHeaders().get(CpiConstants.HDR_COMPOSITE_NAME) + " "
                + jcaMessage.getHeaders().get(CpiConstants.HDR_ENDPOINT_NAME);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return a connection of the cloud side database (setting dataSourceName, default jdbc/SOALocalTxDataSource)
     */
    public static Connection getConnection() throws NamingException, SQLException {
        InitialContext context = new InitialContext();
        try {
            // The naming context is needed only for the lookup and is closed before returning.
            DataSource dataSource = (DataSource) context.lookup(getSetting(null, "dataSourceName", DEFAULT_DATA_SOURCE));
            return dataSource.getConnection();
        } finally {
            context.close();
        }
    }

    public static String getSaasAgentOmcsUri() {
        return CpiSaasAgentMessagingUriEnum.INSTANCE.getOmcsUri();
    }

    /**
     * Registers the adapter plugins installed with the agent. With the setting useDeprecatedRegistrationModel the
     * agent pushes them to the cloud instead; otherwise they are registered locally, where the cloud fetches them.
     */
    public static void bootstrapPluginRegistration() throws Exception {
        // Only "true", in any case, selects pushing the plugins to the cloud.
        if (Boolean.parseBoolean(getSetting(null, CpiConstants.CPI_AGENT_REGISTRATION_PROP, "false"))) {
            CpiAgentFactory.INSTANCE.createCpiAgent().registerAppType();
            return;
        }
        ConnectivityServiceContext context =
            new ConnectivityServiceContext(null, null, CloudConnectivityDAOFactory.DEFAULT_IN_MEMORY_FACTORY);
        AdapterRegistrationService service = new ConnectivityServiceFactory(context).getAdapterRegistrationService();
        for (AdapterPluginConfig config : service.scanAdapters()) {
            String appTypeId = service.registerAdapter(config);
            LOGGER.log(Level.INFO, "Registered adapter plugin {0} as {1}", new Object[] {config.getAdapterName(), appTypeId});
        }
    }
}
