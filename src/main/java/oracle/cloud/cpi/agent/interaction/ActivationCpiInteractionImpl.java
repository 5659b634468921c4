/*
 * Sends an activation's artifacts to the cloud side as file transfers, one message per artifact.
 * publish converts the incoming message, then handles the JCA, WSDL and schema locations in that
 * fixed order, building a fresh message for each location that is set. Each message carries that
 * location and its name plus three copied headers, and the agent group given at construction is
 * stamped on it before it is handed to a file transmitter. Processing stops at the first failed
 * transfer.
 */
package oracle.cloud.cpi.agent.interaction;

import java.util.logging.Logger;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.CpiMessageFactory;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.filetransmitter.core.FileTransmitterFactory;
import oracle.cloud.cpi.filetransmitter.core.FileTransmitterOmcsChannel;
import oracle.cloud.cpi.filetransmitter.core.FileTransmitterOmcsChannelFactory;

public class ActivationCpiInteractionImpl implements CpiInteraction{

	private static final Logger LOGGER = Logger.getLogger(ActivationCpiInteractionImpl.class.getName());
	private final String agentGroup;

	public ActivationCpiInteractionImpl(String agentGroup) {
		this.agentGroup = agentGroup;
	}
	
	@Override
	public boolean publish(CpiMessage<?> message) {
		// Starts true, so a message with none of the three locations set transfers nothing and
		// still returns true.
		boolean flag = true;
		if(null != message){
			JcaCpiMessage jcaMessage = CpiMessageFactory.createCpiMessageFactory().createJcaCpiMessage(message);
			JcaCpiMessage transferMessage = null;
            if (flag && (jcaMessage.getJcaLocation()!=null)) {
            	transferMessage = createActivationMessage(jcaMessage.getJcaLocation(),jcaMessage.getJcaName());
            	transferMessage.getHeaders().put("COMPOSITE_NAME", jcaMessage.getHeaders().get("COMPOSITE_NAME"));
            	transferMessage.getHeaders().put("ENDPOINT_NAME", jcaMessage.getHeaders().get("ENDPOINT_NAME"));
            	transferMessage.getHeaders().put("ACTIVATION_ID", jcaMessage.getHeaders().get("ACTIVATION_ID"));
                // If this transfer fails, flag turns false and the WSDL and schema steps are
                // skipped; for example, a sent JCA file followed by a failed WSDL file leaves the
                // schema unsent and returns false.
                flag = transferArtifacts(transferMessage);
            }
            if(flag && (jcaMessage.getWsdlLocation()!=null)){
            	transferMessage = createActivationMessage(jcaMessage.getWsdlLocation(),jcaMessage.getWsdlName());
            	transferMessage.getHeaders().put("COMPOSITE_NAME", jcaMessage.getHeaders().get("COMPOSITE_NAME"));
            	transferMessage.getHeaders().put("ENDPOINT_NAME", jcaMessage.getHeaders().get("ENDPOINT_NAME"));
            	transferMessage.getHeaders().put("ACTIVATION_ID", jcaMessage.getHeaders().get("ACTIVATION_ID"));
            	flag = transferArtifacts(transferMessage);
            }
            if(flag && (jcaMessage.getSchemaLocation()!=null)){
            	transferMessage = createActivationMessage(jcaMessage.getSchemaLocation(),jcaMessage.getSchemaName());
            	transferMessage.getHeaders().put("COMPOSITE_NAME", jcaMessage.getHeaders().get("COMPOSITE_NAME"));
            	transferMessage.getHeaders().put("ENDPOINT_NAME", jcaMessage.getHeaders().get("ENDPOINT_NAME"));
            	transferMessage.getHeaders().put("ACTIVATION_ID", jcaMessage.getHeaders().get("ACTIVATION_ID"));
            	flag = transferArtifacts(transferMessage);
            }
		}else{
			// A null message is reported as a failure without any transfer.
			flag = false;
		}
		return flag;
	}
	
	private boolean transferArtifacts(JcaCpiMessage message){
		 
	   	 message.getHeaders().put("AGENT_GROUP", agentGroup);
	   	 OmcsMessagingServiceURI msgUri = new OmcsMessagingServiceURI();
	   	 
	   	 // A new channel is built for every artifact from the connection details read from
	   	 // OmcsMessagingServiceURI, so a publish with three artifacts builds three channels.
	   	 FileTransmitterOmcsChannel fchannel = FileTransmitterOmcsChannelFactory.createFileTransmitterOmcsChannelFactory().createFileTransmitterOmcsChannel(msgUri.getURI(), msgUri.getUser(),msgUri.getPassword());
	   	 return FileTransmitterFactory.createFileTransmitterFactory().createFileTransmitter(fchannel).sendFiles(message);
    
	}
	
    /**
     * Builds a message holding only the artifact location and name; publish adds the remaining
     * headers afterwards.
     */
    private JcaCpiMessage createActivationMessage(String location, String name){
    	JcaCpiMessage activationMessage = CpiMessageFactory.createCpiMessageFactory().createJcaCpiMessage();
		activationMessage.getHeaders().put(CpiMessage.ARTIFACT_LOCATION, location);
		activationMessage.getHeaders().put(CpiMessage.ARTIFACT_NAME, name);
		return activationMessage;
	}

}
