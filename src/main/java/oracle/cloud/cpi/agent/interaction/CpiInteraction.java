package oracle.cloud.cpi.agent.interaction;

import oracle.cloud.cpi.common.core.CpiMessage;

public interface CpiInteraction {
	
	/**
	 * Publishes a cpi message to its destination endpoint.
	 * Depending on the interaction type active implementation will perform the operation.
	 * 
	 * @param message the cpi message
	 * @return true   if the publishing was done successfully otherwise false
	 */
	boolean publish(CpiMessage<?> message);
}
