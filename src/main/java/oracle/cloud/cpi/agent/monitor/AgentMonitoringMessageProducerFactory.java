/*
 * Keeps a single monitoring message producer in the enum singleton, along with the OMCS connection
 * behind it. The first create call opens a connection, then builds and initializes the producer.
 * Destroy shuts the producer down, nulls it and releases the connection, after which create starts
 * over.
 */
package oracle.cloud.cpi.agent.monitor;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.SingleOmcsConnectionFactoryFactory;
import oracle.cloud.cpi.common.core.CpiException;

/**
 * Creates one monitoring message producer only per JVM
 */
public enum AgentMonitoringMessageProducerFactory {
	INSTANCE;

	  private static final Logger LOGGER = Logger.getLogger(AgentMonitoringMessageProducerFactory.class.getName());
	  
	  private AgentMonitoringMessageProducer agentMonitoringMessageProducer;
	  
	  private OmcsConnection omcsConnection;

	  public AgentMonitoringMessageProducer createAgentMonitoringMessageProducer(String destinationName) throws CpiException {
		  
		  // Later calls reuse the existing producer and ignore their destination name, so the
		  // channel set by the first call holds until destroy runs.
		  if (agentMonitoringMessageProducer == null) { 
			  
		    omcsConnection = SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory().createOmcsConnection();
		    agentMonitoringMessageProducer = new AgentMonitoringMessageProducer(omcsConnection,destinationName);
		 
		    agentMonitoringMessageProducer.initialize();
		    
		    LOGGER.log(Level.FINER, "Created new agent monitoring producer {0}", agentMonitoringMessageProducer);
		  }
		  
		  return agentMonitoringMessageProducer;
	  }
	  
	  public void destroyAgentMonitoringMessageProducer() throws CpiException {
		    try {
		      if (agentMonitoringMessageProducer != null) {
		    	  // If shutdown fails, the exception is logged at a fine level and not rethrown.
		    	  agentMonitoringMessageProducer.shutdown();
		        LOGGER.log(Level.FINER, "Closed new agent monitoring producer {0}", agentMonitoringMessageProducer);
		      }
		    } catch (CpiException e) {
		      LOGGER.log(Level.FINER, "Unable to close agent monitoring producer due to {0}", e.getMessage());
		      
		    }finally{
		    	agentMonitoringMessageProducer = null;
		    	try {
		    		// This runs even when shutdown failed; an error while releasing the connection
		    		// is logged as severe instead of propagating to the caller.
		    		SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory().destroyOmcsConnection(omcsConnection);
		    	} catch (CpiException e) {
		            LOGGER.log(Level.SEVERE, e.getMessage(), e);
		        }
		    }
		  }
}
