/*
 * Answers a health probe by returning the Properties payload with a HEALTH_CHECK entry that says
 * whether the probe was meant for this agent. execute runs doRequest only while the command is a
 * request and then flags it as a response, so a returned command only logs.
 */
package oracle.cloud.cpi.agent;

import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.agent.util.CpiUtils;

/**
 * This class handles HealthCheck requests from On Premise and respond back with
 * HealthCheck Status
 * 
 * 
 */
public class HealthCheckCpiCommand extends AbstractCpiCommand {

    private static final long serialVersionUID = -2179607987474032486L;
    private static final Logger LOGGER = Logger.getLogger(HealthCheckCpiCommand.class.getName());

    public HealthCheckCpiCommand() {
        super(UUID.randomUUID().toString());
        setType(CpiCommandType.HEALTH);
    }

    @Override
    public void execute() {
        LOGGER.log(Level.INFO, "[{0}] Command Executed", "HealthCheckCommand".intern());
        if (isResponse()) {
            LOGGER.log(Level.INFO, "Processing [{0}] command response", "HealthCheckCommand".intern());
        }
        else {
            LOGGER.log(Level.INFO, "Processing [{0}] command request", "HealthCheckCommand".intern());
            doRequest();
            setResponse(true);
        }
    }

    private void doRequest() {
        Object result = null;
        try {
            Properties props = (Properties) getPayload();
            CpiUtils.filterPropertiesMap(props);
            LOGGER.log(Level.FINER, "Properties used for Health Check Command creation {0}", props);
            // The comparison ignores case, so a probe id "abc" matches an agent id "ABC" and
            // yields ACTIVE, while any other id yields INACTIVE. A missing id is treated as
            // addressed to this agent.
            String agentInstanceID = (String) props.get("AGENT_INSTANCE_ID");
            if (agentInstanceID != null) {
                if (agentInstanceID.equalsIgnoreCase(CpiUtils.getAgentInstanceId())) {
                    props.put("HEALTH_CHECK", "ACTIVE");
                }
                else {
                    props.put("HEALTH_CHECK", "INACTIVE");
                }
            }
            else {
                props.put("HEALTH_CHECK", "ACTIVE");
            }
            // The same Properties object that arrived is sent back, now carrying HEALTH_CHECK.
            result = props;
        }
        catch (Exception ex) {
            // Any failure, such as a payload that is not Properties, leaves result null. The reply
            // payload is then null rather than the exception.
            LOGGER.log(Level.SEVERE, "{0} remote call execution failed with exception {1}", new Object[] { "heathCheck", ex.getMessage() });
            Logger.getLogger(HealthCheckCpiCommand.class.getName()).log(Level.SEVERE, null, ex);
        }
        LOGGER.log(Level.INFO, "Response received from {0} remote call execution", new Object[] { "heathCheck" });
        LOGGER.log(Level.FINEST, "Response from {0} remote call execution {1}", new Object[] { "heathCheck", result });
        setPayload(result);

    }
}
