/*
 * Shared names and defaults for the agent: messaging channel names, message header keys,
 * configuration property keys, timeouts, worker counts and user-facing error texts. The only
 * constructor is private, so the class is used only through its static fields. Several settings
 * have both a dotted name in the cloud.connectivity.agent.transport or cloud.cpi.agent form (the
 * _SYS_PROP constants) and a short property name.
 */
package oracle.cloud.cpi.agent.common;

public final class CpiConstants {

    /**
     * Separate channel names exist for design-time commands, SaaS commands, runtime
     * request/response traffic and activation.
     */
    public static final String CPI_COMMAND_CHANNEL_NAME = "CPI_COMMAND_CHANNEL";
    public static final String CPI_SAAS_COMMAND_CHANNEL_NAME = "CPI_SAAS_COMMAND_CHANNEL";
    public static final String CPI_RUNTIME_REQ_RES_CHANNEL = "CPI_RUNTIME_REQ_RES_CHANNEL";
    public static final String CPI_ACTIVATION_CHANNEL_NAME = "CPI_ACTIVATION_CHANNEL";
    
    public static final String CPI_RUNTIME_CHANNEL_NAME = "CPI_RUNTIME_CHANNEL";
    public static final String CPI_G2C_RUNTIME_CHANNEL = "CPI_G2C_RUNTIME_CHANNEL";
    public static final String CPI_G2C_SYNC_REQ_RES_CHANNEL = "CPI_G2C_SYNC_REQ_RES_CHANNEL";
    
    /**
     * COMPOSITE_NAME and HDR_COMPOSITE_NAME hold the same text, as do AGENT_GROUP and
     * HDR_AGENT_GROUP, and ENDPOINT_NAME and HDR_ENDPOINT_NAME; changing only one of a pair makes
     * keys that now match stop matching.
     */
    public static final String COMPOSITE_NAME = "COMPOSITE_NAME";
    public static final String HDR_COMPOSITE_NAME = "COMPOSITE_NAME";
    public static final String HDR_ENDPOINT_NAME = "ENDPOINT_NAME";
    public static final String HDR_ACTIVATION_ID = "ACTIVATION_ID";
    
    public static final String HDR_AGENT_GROUP = "AGENT_GROUP";
    public static final String HDR_CONTEXT_PROPERTIES = "CONTEXT_PROPERTIES";
    public static final String AGENT_GROUP = "AGENT_GROUP";
    public static final long CPI_CHANNEL_TIMEOUT = 5000;
    public static final long CPI_CHANNEL_RECOVERY_INTERVAL = 15000;
    /**
     * These four property names pair in order with the four defaults below: general 32, runtime
     * 240, activation 120 and design 120 seconds.
     */
    public static final String CPI_SYNC_RESPONSE_TIMEOUT_PROP_NAME = "syncResponseTimeout";
    public static final String CPI_SYNC_RUNTIME_RESPONSE_TIMEOUT_PROP_NAME = "syncRuntimeResponseTimeout";
    public static final String CPI_SYNC_ACTIVATION_RESPONSE_TIMEOUT_PROP_NAME = "syncActivationResponseTimeout";
    public static final String CPI_SYNC_DESIGN_RESPONSE_TIMEOUT_PROP_NAME = "syncDesignResponseTimeout";
    // values are in seconds 
    public static final long CPI_SYNC_RESPONSE_TIMEOUT_VALUE = 32; 
    public static final long CPI_SYNC_RUNTIME_RESPONSE_TIMEOUT_VALUE = 240; 
    public static final long CPI_SYNC_ACTIVATION_RESPONSE_TIMEOUT_VALUE = 120; 
    public static final long CPI_SYNC_DESIGN_RESPONSE_TIMEOUT_VALUE = 120; 
    
    /**
     * Agent identity and location keys; the namespace has both a system property name and a short
     * property name.
     */
    public static final String CPI_AGENT_NAMESPACE_SYS_PROP = "cloud.cpi.agent.namespace";
    public static final String CPI_AGENT_NAMESPACE_PROP = "namespace";
    public static final String CPI_AGENT_HOME_SYS_PROP = "cloud.cpi.agent.home";
    public static final String CPI_DOMAIN_HOME_SYS_PROP = "domain.home";
    public static final String CPI_AGENT_INSTANCE_PROP = "agentInstanceId";
    public static final String CPI_AGENT_VERSION_PROP = "onPremiseAgentVersion";
    public static final String CPI_AGENT_REGISTRATION_PROP = "useDeprecatedRegistrationModel";

    /**
     * Header names carried on command messages: the queue to reply on, the command, its type and
     * an error marker.
     */
    public static final String CPI_MSG_HDR_RESPONSE_QUEUE = "RESPONSE_QUEUE";
    public static final String CPI_MSG_HDR_COMMAND = "COMMAND";
    public static final String CPI_MSG_HDR_COMMAND_TYPE = "COMMAND_TYPE";
    public static final String CPI_MSG_HDR_ERROR = "ERROR";

    /**
     * Keys into the credential store map; OmcsMessagingServiceURI reads the user and password from
     * the agent's CSF credentials under the username and password keys defined here.
     */
    public static final String CPI_AGENT_MAPNAME_PROP = "map";
    public static final String CPI_AGENT_MAPKEY_PROP = "csfkey";
    public static final String CPI_AGENT_MAPUSER_PROP = "username";
    public static final String CPI_AGENT_MAPPASSWORD_PROP = "password";
    public static final String CPI_AGENT_MAPPOLICY_PROP = "POLICY";
    public static final String CPI_AGENT_MAPCREDENTIALS_PROP = "CREDENTIALS";
    public static final String CPI_MSG_HDR_DATA_COMPRESS_FLAG = "CPI_COMPRESS_FLAG";
    /**
     * Property name for the worker thread count, with 3 as the default count beside it.
     */
    public static final String CPI_AGENT_NUMBER_OF_WORKERS = "agentWorkerThreads";
    public static final int CPI_AGENT_TOTAL_WORKERS_THREAD_COUNT = 3;
    

    public static final String CPI_AGENT_TERMINATION_ERROR_CODES_PROP = "agentTerminationErrorCodes";

    /**
     * Connect and read timeout defaults for the Jersey client. The read default, 240000, is eight
     * times the connect default, 30000. Their dotted property names follow.
     */
    public static final int JERSEY_CONNECT_TIMEOUT = 30000;
    public static final int JERSEY_READ_TIMEOUT = 240000;
    public static final String CPI_AGENT_READ_TIMEOUT_SYS_PROP = "cloud.connectivity.agent.transport.defaultReadTimeout";
    public static final String CPI_AGENT_CONNECT_TIMEOUT_SYS_PROP = "cloud.connectivity.agent.transport.defaultConnectTimeout";
    /**
     * The dead-thread threshold, 360000, is twice the monitor frequency, 180000.
     */
    public static final long CONSUMER_MONITOR_FREQUENCY = 180000;// 3 minutes
    public static final long CONSUMER_MONITOR_DEAD_THREAD_THRESHOLD = 360000;// 6 minutes
	public static final long CPI_AGENT_THREAD_STUCK_INTERVAL = 300000;// 5Mins
    /**
     * Version check interval default 15 and ceiling 240, with the upgradeInterval property name
     * and the auto-upgrade feature flag name after them.
     */
    public static final int CPI_AGENT_VERSION_CHECK_INTERVAL_CEILING = 240;
    public static final int CPI_AGENT_VERSION_CHECK_INTERVAL = 15;
    public static final String CPI_AGENT_VERSION_CHECK_PROP = "upgradeInterval";
    public static final String CPI_AGENT_FEATURE_AUTO_UPGRADE = "enableAutoUpgrade";
    /**
     * Poll settings: poll interval default 15000, receive timeout default 50, and response retry
     * count default 5, each with a dotted name and a short name.
     */
    public static final String CPI_AGENT_POLL_INTERVAL_SYS_PROP = "cloud.connectivity.agent.transport.pollInterval";
    public static final String CPI_AGENT_POLL_INTERVAL_PROP = "pollInterval";
       
    public static final String CPI_AGENT_POLL_RECEIVE_TIMEOUT_SYS_PROP = "cloud.connectivity.agent.transport.pollReceiveTimeout";
    public static final String CPI_AGENT_POLL_RECEIVE_TIMEOUT_PROP = "pollReceiveTimeout";
    public static final long AGENT_POLL_INTERVAL_DEFAULT = 15000; // 15 seconds
    
    public static final int AGENT_POLL_RECEIVE_TIMEOUT_DEFAULT = 50;
    public static final int AGENT_RESPONSE_RETRIES_NUM_DEFAULT = 5;
   
    public static final String CPI_AGENT_RESPONSE_RETRIES_NUM_SYS_PROP = "cloud.connectivity.agent.transport.numResponseRetries";
    public static final String CPI_AGENT_RESPONSE_RETRIES_NUM_PROP = "numResponseRetries";
    
    /**
     * These two texts are identical to the ones in CpiErrorConstants. The {0} in the timeout text
     * takes the timeout in seconds.
     */
    public static final String ERR_MSG_CHANNEL_DISABLED = "Agent temporarily unavailable for message processing due to Oracle Messaging Cloud Service connectivity issues. Message processing will resume after recovery.";

    public static final String ERR_MSG_RESPONSE_TIMEOUT = "No response received within response time out window of {0} seconds. Agent may not be running, or temporarily facing connectivity issues to Oracle Messaging Cloud Service. Please check the health of the Agent in Agent Monitoring page.";

    public static final String NO_AGENT_FOUND_CAN_NOT_PROCESS_CLUSTER_COMMAND = "No agent found, Can not process cluster command";
    public static final String ENDPOINT_NAME = "ENDPOINT_NAME";
    public static final String WSDL_LOCATION = "WSDL_LOCATION";
    public static final String WSDL_NAME = "WSDL_NAME";
    public static final String DIRECTION = "DIRECTION";
    
    /**
     * Absolute paths under /tmp where artifacts and their zip files are placed. ARTIFACTS_ZIP_PATH
     * is a key name, not a path.
     */
    public static final String REPOSITORY_ARTIFACTS_LOCATION = "/tmp/agent_artifacts";
    public static final String REPOSITORY_ARTIFACTS_ZIP_LOCATION = "/tmp/zipfiles";
    public static final String ARTIFACTS_ZIP_PATH = "ARTIFACTS_ZIP_PATH";
    // skip host name verification for trusted (e.g. self signed) SSL certificates.
    public static final String CPI_AGENT_DISABLE_HOST_NAME_VERIFICATION = "disableHostNameVerification";
    /**
     * Private so the class cannot be instantiated.
     */
    private CpiConstants() {
    }
}
