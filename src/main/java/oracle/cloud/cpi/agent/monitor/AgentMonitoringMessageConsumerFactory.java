/*
 * Keeps at most one monitoring message consumer in the enum singleton, together with the OMCS
 * connection it was built on. Creation opens the connection, builds the consumer and initializes
 * it. Destruction shuts the consumer down, clears the field and then releases that same
 * connection, so the next create call builds a fresh pair.
 */
package oracle.cloud.cpi.agent.monitor;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.SingleOmcsConnectionFactoryFactory;
import oracle.cloud.cpi.common.core.CpiException;

/**
 * Create one monitoring message consumer only per agent
 */
public enum AgentMonitoringMessageConsumerFactory {
	INSTANCE;

	  private static final Logger LOGGER = Logger.getLogger(AgentMonitoringMessageConsumerFactory.class.getName());
	  
	  private AgentMonitoringMessageConsumer agentMonitoringMessageConsumer;
	  
	  private OmcsConnection omcsConnection;

	  public AgentMonitoringMessageConsumer createAgentMonitoringMessageConsumer(String destinationName) throws CpiException {
		    
		  // Once a consumer exists, later calls return it as is and ignore the destination name
		  // they pass, so the first caller's name, or the default channel, stays in use.
		  if (agentMonitoringMessageConsumer == null) { 
			  
		    omcsConnection = SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory().createOmcsConnection();
		    agentMonitoringMessageConsumer = new AgentMonitoringMessageConsumer(omcsConnection,destinationName);
		 
		    agentMonitoringMessageConsumer.initialize();
		    
		    LOGGER.log(Level.FINER, "Created new agent monitoring consumer {0}", agentMonitoringMessageConsumer);
		  }
		  
		  return agentMonitoringMessageConsumer;
	  }
	  
	  public void destroyAgentMonitoringMessageConsumer() throws CpiException {
		    try {
		      if (agentMonitoringMessageConsumer != null) {
		    	  
		    	agentMonitoringMessageConsumer.shutdown();
		        LOGGER.log(Level.FINER, "Closed new agent monitoring consumer {0}", agentMonitoringMessageConsumer);
		      }
		    } catch (CpiException e) {
		      // A failed shutdown is only logged; the finally block still clears the field and
		      // releases the connection.
		      LOGGER.log(Level.FINER, "Unable to close agent monitoring consumer due to {0}", e.getMessage());
		      
		    }finally{
		    	agentMonitoringMessageConsumer = null;
		    	try {
		    		SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory().destroyOmcsConnection(omcsConnection);
		    	} catch (CpiException e) {
		            LOGGER.log(Level.SEVERE, e.getMessage(), e);
		        }
		    }
		  }
}
