/*
 * Reads agent monitoring messages from a named OMCS channel, falling back to the monitoring
 * channel when no name is given; the base consumer does the receiving, and this class fixes the
 * destination and session setup.
 */
package oracle.cloud.cpi.agent.monitor;

import javax.jms.JMSException;

import oracle.cloud.cpi.agent.transport.CpiMessageConsumer;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;

/**
 * Agent monitoring message consumer
 *
 */
public class AgentMonitoringMessageConsumer extends CpiMessageConsumer {
  
	public AgentMonitoringMessageConsumer(OmcsConnection omcsConnection, String destinationName) throws CpiException {
		
		  super(omcsConnection);
	    // A null name is allowed and selects the fixed monitoring channel name.
	    if (destinationName == null) {
	    	setDestinationName("CPI_MONITORING_CHANNEL");
	    } else {
	      setDestinationName(destinationName);
	    }
	  }
	  
	  protected void createSession() throws JMSException {
	    session = omcsConnection.createSession(null);
	  }
	  
	  public CpiMessage receiveAgentMonitoringMessage() throws CpiException {
	  
	    return receiveSync();
	  
	  }
  
}
