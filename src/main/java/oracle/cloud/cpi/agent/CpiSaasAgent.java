package oracle.cloud.cpi.agent;

import java.util.Properties;

import oracle.cloud.cpi.agent.interaction.CpiInteraction;
import oracle.cloud.cpi.agent.interaction.CpiInteractionType;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessage;

/**
 *
 * Interface that defines behavior of a infocp agent that is installed with the cloud service.
 * It provides additional interfaces in addition to the base agent required to integrate with the cloud spaces.
 *
 */
public interface CpiSaasAgent {

	/**
	 * Implementations that CpiSaasAgentFactory creates are cast to CpiAgentLifecycle for shutdown
	 * and to AbstractCpiSaasAgent for isStarted and start, so they must also be those types. Every
	 * operation returns Object, and its shape depends on the implementation.
	 */
	public Object ping(String pluginId, Properties pingProperties);
	
	public Object browseMetadata(String pluginId, Properties props);

	public Object activate(CpiMessage<?> cpiMessage);
	
	public Object activateInbound(CpiMessage<?> cpiMessage);

	public CpiInteraction createCpiInteraction(CpiInteractionType type);

	public Object syncReqRes(JcaCpiMessage jcaCpiMessage);

	public Object executeSyncRequestNoResponse(CpiMessage<?> cpiMessage);

	public Object persistConnection(Properties props);

	public Object deactivateInbound(CpiMessage<?> cpiMessage);

	public Object postActivate(Properties props);

	/**
	 * Initiates Healthcheck ping call
	 * @param props
	 * @return HealthCheck Response stringified
	 */
	public Object healthCheck(Properties props);
	
	/**
	 * Register Custom Adapters for CpiSaasAgent
	 * @param props
	 */
	public Object registerCustomAdapter(Properties props);
	
	/**
	 * Process Custom Adapter Runtime Message
	 * @param pluginId
	 * @param reqProperties
	 */
	public Object processCustomAdapterRuntimeMessage(String pluginId, Properties reqProperties);

}
