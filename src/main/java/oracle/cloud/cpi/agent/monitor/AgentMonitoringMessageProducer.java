/*
 * Sends agent monitoring messages to an OMCS channel, using the monitoring channel when no name is
 * given. Before each send the produce options are rebuilt from the message type, so priority and
 * time to live follow the type passed in that call.
 */
package oracle.cloud.cpi.agent.monitor;

import javax.jms.JMSException;

import oracle.cloud.cpi.agent.monitor.util.CpiMonitoringConstants;
import oracle.cloud.cpi.agent.monitor.util.CpiMonitoringUtils;
import oracle.cloud.cpi.agent.transport.CpiMessageProducer;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.omcs.api.ProduceOptions;

/*
 * Agent monitoring message producer 
 */
public class AgentMonitoringMessageProducer extends CpiMessageProducer {

	  public AgentMonitoringMessageProducer(OmcsConnection omcsConnection, String destinationName) throws CpiException {
	    super(omcsConnection);
	    if (destinationName == null) {
	      setDestinationName("CPI_MONITORING_CHANNEL");
	    } else {
	      setDestinationName(destinationName);
	    }
	  }
	  
	  protected void createSession() throws JMSException {
		    session = omcsConnection.createSession(null);
	  }
	  
	  public String sendAgentMonitoringMessage(CpiMessage cpiMessage, MessageType messageType) throws CpiException {
		// The options are replaced on every call, so one message's priority is not carried over to
		// the next send.
		constructProduceOptions(messageType);
	    return send(cpiMessage);
	  }

	  private void constructProduceOptions(MessageType messageType){
		  // With a null message type this stays null and null is passed to setProduceOptions,
		  // replacing any options from an earlier send.
		  ProduceOptions produceOptions = null;
		  if (null != messageType){
				  produceOptions = new ProduceOptions();
				  
				  // Types other than health and error get no explicit priority but still receive
				  // the default time to live.
				  if (messageType.equals(MessageType.HEALTH_MESSAGE))
					  produceOptions.setPriority(CpiMonitoringConstants.HEALTH_MESSAGE_PRIORITY);
				  else if (messageType.equals(MessageType.ERROR_MESSAGE))
					  produceOptions.setPriority(CpiMonitoringConstants.ERROR_MESSAGE_PRIORITY);
				  
				  // Monitoring messages expire after the default monitoring time to live.
				  produceOptions.setTimeToLive(CpiMonitoringUtils.getDefaultMsgTimeToLive());
		  }
		  setProduceOptions(produceOptions);
	  }
	  
	 
}
