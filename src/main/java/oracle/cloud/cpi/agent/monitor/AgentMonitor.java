package oracle.cloud.cpi.agent.monitor;

import oracle.cloud.cpi.common.core.CpiMessage;

/**
 * Gets hold of the CPI Agent details.
 * Constructs monitoring message accordingly.
 * 
 *
 */
public interface AgentMonitor {
   
    /**
     * This method will receive the cpi agent data and will construct the agent monitoring cpi messages accordingly. 
     * It has to be scheduled in such a way that at any point of time only one monitoring thread will be instantiated. 
     * Should send the agent monitoring messages to the cpi channel.
     * 
     * @param cpiMessage
     */
    public void produceAgentMonitoringMessage(CpiMessage cpiMessage);
    
    /**
     * Schedule a task which periodically moves the data from memory(scratchpad) to db and clear the same from memory
     */
    public void schedulePurgeforMonitoringMessages();
	
	
}
