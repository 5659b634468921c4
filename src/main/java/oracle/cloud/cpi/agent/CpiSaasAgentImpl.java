/*
 * Turns each agent operation into a command object, registers it in a shared pending map under its
 * id, and passes it to execute, which wraps the known command types in a RemoteCpiCommand and
 * hands them to the command bus. Remote commands come back through the same execute method and are
 * acted on only when their source equals the transporter id. The wrapped command is run, and for
 * the known response types its payload and response flag are copied onto the pending request with
 * the same id. Each caller then removes its entry and returns whatever payload its command object
 * holds. Activation calls first read the JCA, WSDL and schema artifacts from their URLs and send
 * them as serialized messages.
 */
package oracle.cloud.cpi.agent;

import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.framework.CpiCommand;
import oracle.cloud.cpi.agent.framework.RemoteCpiCommand;
import oracle.cloud.cpi.agent.interaction.ActivationCpiInteractionImpl;
import oracle.cloud.cpi.agent.interaction.CpiInteraction;
import oracle.cloud.cpi.agent.interaction.CpiInteractionType;
import oracle.cloud.cpi.agent.interaction.RuntimeCpiInteractionImpl;
import oracle.cloud.cpi.common.core.AbstractCpiMessage;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.CpiMessageFactory;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.filetransmitter.core.FileOperations;
import oracle.cloud.cpi.filetransmitter.core.FileOperationsFactory;

public class CpiSaasAgentImpl extends AbstractCpiSaasAgent {
    
	private static final Logger LOGGER = Logger.getLogger(CpiSaasAgentImpl.class.getName());
	/**
	 * Requests awaiting a reply, keyed by command id; this map is the only link between a caller
	 * and the response merged in execute. ConcurrentHashMap rejects null keys and values, so a
	 * command with a null id fails at put.
	 */
	private ConcurrentHashMap commands = new ConcurrentHashMap();
    
    public CpiSaasAgentImpl(String id, Boolean isAQBackend) {
        super(id,isAQBackend);
    }
    
    /**
     * Serves both directions. A RemoteCpiCommand is treated as incoming, and any other command is
     * treated as outgoing: the twelve listed types are wrapped for remote delivery, while other
     * types go to the command bus unwrapped.
     */
    @Override
    public void execute(CpiCommand command){
    	if(command instanceof RemoteCpiCommand){
    		// Only commands whose source equals this agent's transporter id are unwrapped; a null
    		// or different source leaves the command unexecuted and any pending request untouched.
    		if(((RemoteCpiCommand)command).getSource()!=null && ((RemoteCpiCommand)command).getSource().equals(transporter.getId())){
    			CpiCommand c = ((RemoteCpiCommand)command).getWrappedCommand();
        		// The wrapped command runs first, whatever its type; the response merge below is
        		// an extra step for the listed types only, and a wrapped command whose isResponse
        		// is false is only executed.
        		c.execute();
        		// For each known type, the response is merged into the pending request with the
        		// same id, payload first and then the response flag. The request must still be
        		// registered in commands when the response arrives, because the looked-up object
        		// is used directly, and it must be of the same type as the response because of the
        		// cast.
        		if(c instanceof PingCpiCommand && ((PingCpiCommand)c).isResponse()){
            		LOGGER.log(Level.INFO, "Processing {0} command response.", "Ping");
            		PingCpiCommand req = (PingCpiCommand)commands.get(((AbstractCpiCommand)c).getId());
            		req.setPayload(((AbstractCpiCommand)c).getPayload());
            		req.setResponse(((AbstractCpiCommand)c).isResponse());
        	}else if(c instanceof RegisterCustomAdapterCommand && ((RegisterCustomAdapterCommand)c).isResponse()){
        		LOGGER.log(Level.INFO, "Processing {0} command response.", "RegisterCustomAdapterCommand");
        		RegisterCustomAdapterCommand req = (RegisterCustomAdapterCommand)commands.get(((AbstractCpiCommand)c).getId());
        		req.setPayload(((AbstractCpiCommand)c).getPayload());        		
        		req.setResponse(((AbstractCpiCommand)c).isResponse());        		
        	}else if(c instanceof CustomAdapterRuntimeCommand && ((CustomAdapterRuntimeCommand)c).isResponse()){
            		LOGGER.log(Level.INFO, "Processing {0} command response.", "CustomAdapterRuntimeCommand");
            		CustomAdapterRuntimeCommand req = (CustomAdapterRuntimeCommand)commands.get(((AbstractCpiCommand)c).getId());
            		req.setPayload(((AbstractCpiCommand)c).getPayload());
            		req.setResponse(((AbstractCpiCommand)c).isResponse());
            }else if(c instanceof HealthCheckCpiCommand && ((HealthCheckCpiCommand)c).isResponse()){
            		LOGGER.log(Level.INFO, "Processing {0} command response.", "HealthCheckCommand");
            		HealthCheckCpiCommand req = (HealthCheckCpiCommand)commands.get(((AbstractCpiCommand)c).getId());
            		req.setPayload(((AbstractCpiCommand)c).getPayload());
            		req.setResponse(((AbstractCpiCommand)c).isResponse());
            	}else if(c instanceof BrowseCpiCommand && ((BrowseCpiCommand)c).isResponse()){
            		LOGGER.log(Level.INFO, "Processing {0} command response.", "BrowseMetadata");
            		BrowseCpiCommand req = (BrowseCpiCommand)commands.get(((AbstractCpiCommand)c).getId());
            		req.setPayload(((AbstractCpiCommand)c).getPayload());
            		req.setResponse(((AbstractCpiCommand)c).isResponse());
            	}else if(c instanceof ActivationCpiCommand && ((ActivationCpiCommand)c).isResponse()){
            		ActivationCpiCommand req = (ActivationCpiCommand)commands.get(((AbstractCpiCommand)c).getId());
            		req.setPayload(((AbstractCpiCommand)c).getPayload());
            		req.setResponse(((AbstractCpiCommand)c).isResponse());
            	}else if(c instanceof InboundActivationCpiCommand && ((InboundActivationCpiCommand)c).isResponse()){
            		InboundActivationCpiCommand req = (InboundActivationCpiCommand)commands.get(((AbstractCpiCommand)c).getId());
            		req.setPayload(((AbstractCpiCommand)c).getPayload());
            		req.setResponse(((AbstractCpiCommand)c).isResponse());
            	}else if(c instanceof InboundDeactivationCpiCommand && ((InboundDeactivationCpiCommand)c).isResponse()){
            		InboundDeactivationCpiCommand req = (InboundDeactivationCpiCommand)commands.get(((AbstractCpiCommand)c).getId());
            		req.setPayload(((AbstractCpiCommand)c).getPayload());
            		req.setResponse(((AbstractCpiCommand)c).isResponse());
            	}else if(c instanceof SyncReqResCommand && ((SyncReqResCommand)c).isResponse()){
            		SyncReqResCommand req = (SyncReqResCommand)commands.get(((AbstractCpiCommand)c).getId());
            		req.setPayload(((AbstractCpiCommand)c).getPayload());
            		req.setResponse(((AbstractCpiCommand)c).isResponse());
            	}else if(c instanceof SyncRequestFaultCommand && ((SyncRequestFaultCommand)c).isResponse()){
            		SyncRequestFaultCommand req = (SyncRequestFaultCommand)commands.get(((AbstractCpiCommand)c).getId());
            		req.setPayload(((AbstractCpiCommand)c).getPayload());
            		req.setResponse(((AbstractCpiCommand)c).isResponse());
            	}else if(c instanceof PersistConnectionCpiCommand && ((PersistConnectionCpiCommand)c).isResponse()){
            		PersistConnectionCpiCommand req = (PersistConnectionCpiCommand)commands.get(((AbstractCpiCommand)c).getId());
            		req.setPayload(((PersistConnectionCpiCommand)c).getPayload());
            		req.setResponse(((PersistConnectionCpiCommand)c).isResponse());
            	}  else if(c instanceof PostActivationCpiCommand && ((PostActivationCpiCommand)c).isResponse()){
            		PostActivationCpiCommand req = (PostActivationCpiCommand)commands.get(((AbstractCpiCommand)c).getId());
            		req.setPayload(((PostActivationCpiCommand)c).getPayload());
            		req.setResponse(((PostActivationCpiCommand)c).isResponse());
            	}
    		}
    	}else{
    		// Wrapping replaces only the local variable, so the caller still holds the unwrapped
    		// command; that object is the one registered in commands and later filled in by the
    		// response branch.
    		if(command instanceof PingCpiCommand ||
    	            command instanceof BrowseCpiCommand ||
    	            command instanceof InboundActivationCpiCommand ||
    	            command instanceof ActivationCpiCommand ||
    	            command instanceof InboundDeactivationCpiCommand ||
    	            command instanceof SyncReqResCommand ||
    	            command instanceof SyncRequestFaultCommand || 
    	            command instanceof PersistConnectionCpiCommand ||
    	            command instanceof PostActivationCpiCommand ||    
    	            command instanceof HealthCheckCpiCommand || 
    	    		command instanceof RegisterCustomAdapterCommand ||
    	    		command instanceof CustomAdapterRuntimeCommand
    	  ) command = new RemoteCpiCommand(command);    		
    		// Wrapped and unrecognised commands both reach the bus from here.
    		commandBus.execute(command);
    	}    		
    }
    
    /**
     * Sets ConnectionType on the caller's Properties, so the passed object is changed and a null
     * one fails at once. The command is registered before execute so that a reply merged during
     * execute can find it, and it is removed afterwards. The returned value is the command's
     * payload at that point: the reply if the response branch has already copied it in, otherwise
     * the properties that were sent.
     */
    @Override
    public Object ping(String pluginId, Properties properties) {
    	LOGGER.log(Level.INFO, "Starting re-direction of {0} command for adapter {1}.",
                new Object[]{"Ping".intern(), pluginId});
    	properties.setProperty("ConnectionType", pluginId);
        AbstractCpiCommand command = new PingCpiCommand();
        command.setPayload(properties);
        commands.put(command.getId(),command);
        execute(command);
        LOGGER.log(Level.INFO, "Completed re-direction of {0} command for adapter {1}.",
                new Object[]{"Ping".intern(), pluginId});
        commands.remove(command.getId());
        Object result = command.getPayload();
        LOGGER.log(Level.INFO, "Response {0} received from {1} command.",
                new Object[]{result, "Ping".intern()});
        return result;
    }
    
    /**
     * Same flow as ping, using a BrowseCpiCommand; the full result is logged only at FINEST, so
     * large metadata stays out of INFO output.
     */
    @Override
    public Object browseMetadata(String pluginId, Properties properties) {
        LOGGER.log(Level.INFO, "Starting re-direction of {0} command for adapter {1}.",
                new Object[] {"BrowseMetadata".intern(), pluginId});
        properties.setProperty("ConnectionType", pluginId);
        AbstractCpiCommand command = new BrowseCpiCommand();
        command.setPayload(properties);
        commands.put(command.getId(),command);
        execute(command);
        LOGGER.log(Level.INFO, "Completed re-direction of {0} command for adapter {1}.", 
                    new Object[]{"BrowseMetadata".intern(), pluginId});
        commands.remove(command.getId());
            Object result = command.getPayload();
        LOGGER.log(Level.FINEST, "BrowseMetadata command response - {0}", result);
        LOGGER.log(Level.INFO, "BrowseMetadata command execution completed.");
        return result;
    }

	/**
	 * Sends four routing headers taken from the message rather than any artifact content; a null
	 * message sends an empty Properties. Properties is a Hashtable, so a missing header, seen as a
	 * null value, makes put throw NullPointerException, which the catch turns into a
	 * RuntimeException before anything is registered or sent.
	 */
	@Override
	public Object deactivateInbound(CpiMessage<?> message) {
		AbstractCpiCommand command = new InboundDeactivationCpiCommand();
		Properties prop = new Properties();
		try{
			if(message != null){
				JcaCpiMessage jcaMessage = CpiMessageFactory.createCpiMessageFactory().createJcaCpiMessage(message);
				prop.put("COMPOSITE_NAME", jcaMessage.getHeaders().get("COMPOSITE_NAME"));				
				prop.put("AGENT_GROUP", jcaMessage.getHeaders().get("AGENT_GROUP"));
				prop.put("ENDPOINT_NAME", jcaMessage.getHeaders().get("ENDPOINT_NAME"));	
				prop.put("ACTIVATION_ID", jcaMessage.getHeaders().get("ACTIVATION_ID"));
			}
		} catch (Exception e) {
			// Logged with no message text, then rethrown unchecked, so the caller gets an
			// exception instead of a result.
			LOGGER.log(Level.SEVERE, null, e);
			throw new RuntimeException(e);
		}

        // The result is read back from the same command after execute, as in the other calls.
        command.setPayload(prop);
        commands.put(command.getId(),command);
        execute(command);
        commands.remove(command.getId());
        Object result = command.getPayload();
        LOGGER.log(Level.INFO, "Deactivation response - {0}", result);
        return result;
    }

	/**
	 * Inbound and outbound activation share the same artifact transfer and differ only in the
	 * command type, which decides which response branch in execute merges the reply.
	 */
	@Override
	public Object activateInbound(CpiMessage<?> message) {
		AbstractCpiCommand command = new InboundActivationCpiCommand();
		LOGGER.log(Level.INFO, "Activation Inbound called...");
		return activate(message, command);
	}

	/**
	 * Outbound counterpart of activateInbound, using an ActivationCpiCommand.
	 */
	@Override
	public Object activate(CpiMessage<?> message) {
		AbstractCpiCommand command = new ActivationCpiCommand();		
		LOGGER.log(Level.INFO, "Activation Outbound called...");		
		return activate(message, command);
	}
	
	/**
	 * Builds one serialized message for each artifact that has a location, in the fixed order JCA,
	 * WSDL, schema, so the list holds zero to three byte arrays; for example, a message with JCA
	 * and WSDL locations but no schema gives two entries. A null message sends an empty list. Any
	 * failure while reading or serializing ends the call before the command is registered or sent.
	 */
	public Object activate(CpiMessage<?> message, AbstractCpiCommand command) {
		List payloadList = new ArrayList();		
		try {
			if( message != null){
				JcaCpiMessage jcaMessage = CpiMessageFactory.createCpiMessageFactory().createJcaCpiMessage(message);
				if(jcaMessage.getJcaLocation() != null){
					// Each transfer message carries the artifact's location and name plus the same
					// four routing headers copied from the source message.
					JcaCpiMessage transferMessage = createActivationMessage(jcaMessage.getJcaLocation(),jcaMessage.getJcaName());
					/* setting additional headers */
					transferMessage.getHeaders().put("COMPOSITE_NAME", jcaMessage.getHeaders().get("COMPOSITE_NAME"));				
					transferMessage.getHeaders().put("ENDPOINT_NAME", jcaMessage.getHeaders().get("ENDPOINT_NAME"));	
					transferMessage.getHeaders().put("AGENT_GROUP", jcaMessage.getHeaders().get("AGENT_GROUP"));
					transferMessage.getHeaders().put("ACTIVATION_ID", jcaMessage.getHeaders().get("ACTIVATION_ID"));
                    FileOperations ftFile = FileOperationsFactory.createFileOperationsFactory().createFileOperations();
                    // The location string must be a valid URL; a malformed one throws here and is
                    // wrapped by the catch below. The whole artifact is held in memory as one byte
                    // array.
                    byte[] buffer = ftFile.read(new URL(jcaMessage.getJcaLocation()));
					transferMessage.setData(buffer);					 
					// Serialized after setData, so the bytes include the artifact content along
					// with the headers.
					byte[] serialized = AbstractCpiMessage.serialize(transferMessage);
					payloadList.add(serialized);
				}
				// The WSDL artifact is handled exactly like the JCA one, using the WSDL location
				// and name.
				if(jcaMessage.getWsdlLocation() != null){
					JcaCpiMessage transferMessage = createActivationMessage(jcaMessage.getWsdlLocation(),jcaMessage.getWsdlName());
					/* setting additional headers */
					transferMessage.getHeaders().put("COMPOSITE_NAME", jcaMessage.getHeaders().get("COMPOSITE_NAME"));				
					transferMessage.getHeaders().put("ENDPOINT_NAME", jcaMessage.getHeaders().get("ENDPOINT_NAME"));
					transferMessage.getHeaders().put("AGENT_GROUP", jcaMessage.getHeaders().get("AGENT_GROUP"));
					transferMessage.getHeaders().put("ACTIVATION_ID", jcaMessage.getHeaders().get("ACTIVATION_ID"));
                    FileOperations ftFile = FileOperationsFactory.createFileOperationsFactory().createFileOperations();
                    byte[] buffer = ftFile.read(new URL(jcaMessage.getWsdlLocation()));
					transferMessage.setData(buffer);					 
					byte[] serialized = AbstractCpiMessage.serialize(transferMessage);
					payloadList.add(serialized);
				}
				// The schema artifact is handled the same way and, when present, is always the
				// last entry.
				if(jcaMessage.getSchemaLocation() != null){
					JcaCpiMessage transferMessage = createActivationMessage(jcaMessage.getSchemaLocation(),jcaMessage.getSchemaName());
					/* setting additional headers */
					transferMessage.getHeaders().put("COMPOSITE_NAME", jcaMessage.getHeaders().get("COMPOSITE_NAME"));				
					transferMessage.getHeaders().put("ENDPOINT_NAME", jcaMessage.getHeaders().get("ENDPOINT_NAME"));
					transferMessage.getHeaders().put("AGENT_GROUP", jcaMessage.getHeaders().get("AGENT_GROUP"));
					transferMessage.getHeaders().put("ACTIVATION_ID", jcaMessage.getHeaders().get("ACTIVATION_ID"));
                    FileOperations ftFile = FileOperationsFactory.createFileOperationsFactory().createFileOperations();
                    byte[] buffer = ftFile.read(new URL(jcaMessage.getSchemaLocation()));
					transferMessage.setData(buffer);					 
					byte[] serialized = AbstractCpiMessage.serialize(transferMessage);
					payloadList.add(serialized);
				}				
			}
		} catch (Exception ex) {
			// A failure from the factory, URL, read or serialize step ends the call here, and any
			// entries already built are discarded.
			LOGGER.log(Level.SEVERE, null, ex);
			throw new RuntimeException(ex);
		}

        // The payload is the list even when it is empty; a merged reply replaces it on this same
        // object, and result reads it back.
        command.setPayload(payloadList);
        commands.put(command.getId(),command);
        execute(command);
        commands.remove(command.getId());
        Object result = command.getPayload();
        LOGGER.log(Level.INFO, "Activation response - {0}",result);
        return result;
    }

	/**
	 * Returns a new message holding only the artifact location and name headers; the caller adds
	 * the routing headers and data.
	 */
	private JcaCpiMessage createActivationMessage(String location, String name){
		JcaCpiMessage activationMessage = CpiMessageFactory.createCpiMessageFactory().createJcaCpiMessage();
		activationMessage.getHeaders().put(CpiMessage.ARTIFACT_LOCATION,location);
		activationMessage.getHeaders().put(CpiMessage.ARTIFACT_NAME,name);
		return activationMessage;
	}
		
    /**
     * Records wall-clock times as ISO-8601 strings for the log and measures elapsed time with
     * nanoTime, which clock adjustments do not affect. Elapsed milliseconds are truncated, so
     * 2,999,999 ns logs as 2.
     */
    @Override
    public Object syncReqRes(JcaCpiMessage message) {
        String invokeTimestamp = Instant.ofEpochMilli(System.currentTimeMillis()).toString();
        long startTime = System.nanoTime();
        AbstractCpiCommand command = new SyncReqResCommand();
        command.setPayload(message);
        // The id is read once and reused, so put and remove use the same key.
        String cid = command.getId();
        LOGGER.log(Level.INFO, "Requesting execution of SyncReqResCommand command {0} ", cid);
        commands.put(cid, command);
        execute(command);
        commands.remove(cid);
        Object response = command.getPayload();
        long endTime = System.nanoTime();
        String responseTimestamp = Instant.ofEpochMilli(System.currentTimeMillis()).toString();
        LOGGER.log(Level.INFO, "SyncReqResCommand response - {0} {1}", new Object[] { command.getId(), response });
        // Logged at WARNING, so the stats appear even when INFO is filtered out; it receives the
        // elapsed milliseconds, rrts the invoke timestamp and rsts the response timestamp.
        LOGGER.log(Level.WARNING,
				"Capturing current request stats [id={0},it={1},rrts={2},rsts={3}]...",
				new Object[] {
						command.getId(), TimeUnit.NANOSECONDS.toMillis(endTime - startTime), invokeTimestamp,
						responseTimestamp });

        return response;
    }
    
    /**
     * Same register, execute, remove and read sequence with a SyncRequestFaultCommand; it still
     * returns whatever payload the command holds after execute.
     */
    @Override		
    public Object executeSyncRequestNoResponse(CpiMessage message) {
        AbstractCpiCommand command = new SyncRequestFaultCommand();
        command.setPayload(message);
        String cid = command.getId();
        LOGGER.log(Level.INFO, "Requesting execution of sync request-fault command {0} ", cid);
        commands.put(cid, command);
        execute(command);
        commands.remove(cid);
        Object response = command.getPayload();
        LOGGER.log(Level.INFO, "SyncRequestFaultCommand response - {0} {1}", new Object[] { command.getId(), response });
        return response;
    }
    
    /**
     * The properties are sent unchanged, with no ConnectionType added, unlike in ping and
     * browseMetadata.
     */
    @Override
	public Object postActivate(Properties properties) {
        PostActivationCpiCommand command = new PostActivationCpiCommand();
        command.setPayload(properties);
        commands.put(command.getId(),command);
        execute(command);
        commands.remove(command.getId());
        Object result = command.getPayload();
        LOGGER.log(Level.INFO, "PostActivate Command response - {0}", result);
        return result;
    }
    
    /**
     * Same flow as postActivate, using a PersistConnectionCpiCommand.
     */
    @Override
	public Object persistConnection(Properties properties) {
        PersistConnectionCpiCommand command = new PersistConnectionCpiCommand();
        command.setPayload(properties);
        commands.put(command.getId(),command);
        execute(command);
        commands.remove(command.getId());
        Object result = command.getPayload();
        LOGGER.log(Level.INFO, "PersistConnection Command response - {0}", result);
        return result;
    }

    /**
     * ACTIVATION gets an activation interaction, and every other value, null included, gets a
     * runtime interaction; both are bound to this agent's id.
     */
    @Override
    public CpiInteraction createCpiInteraction(CpiInteractionType type) {
        if(type == CpiInteractionType.ACTIVATION){
            return new ActivationCpiInteractionImpl(this.getId());
        }
        else {
            return new RuntimeCpiInteractionImpl(this.getId());
        }
    }
    
    /**
     * Prints as the inherited id field.
     */
    @Override
    public String toString() {
        return this.id;
    }
    
    /**
     * Sends the caller's properties as given, with no adapter id attached, and returns the command
     * payload after execute.
     */
    @Override
    public Object healthCheck(Properties properties) {
    	LOGGER.log(Level.INFO, "Starting executing of {0} command", new Object[] { "HealthCheck".intern() });
    	AbstractCpiCommand command = new HealthCheckCpiCommand();
    	command.setPayload(properties);
    	commands.put(command.getId(), command);
    	execute(command);
        commands.remove(command.getId());
        Object result = command.getPayload();
        LOGGER.log(Level.INFO, "Response {0} received from {1} command.", new Object[] { result, "HealthCheck".intern() });
    	return result;    	
    }
    
    /**
     * Same flow as healthCheck, using a RegisterCustomAdapterCommand.
     */
    @Override
    public Object registerCustomAdapter(Properties properties) {
    	LOGGER.log(Level.INFO, "Starting executing of {0} command", new Object[] { "RegisterCustomAdapter".intern() });
    	AbstractCpiCommand command = new RegisterCustomAdapterCommand();
    	command.setPayload(properties);
    	commands.put(command.getId(), command);
    	execute(command);
        commands.remove(command.getId());
        Object result = command.getPayload();
        LOGGER.log(Level.INFO, "Response {0} received from {1} command.", new Object[] { result, "RegisterCustomAdapter".intern() });
    	return result;    	
    }
    
    /**
     * Same flow as browseMetadata: ConnectionType is set to the plugin id on the caller's
     * properties before sending, and the result is logged in full only at FINEST.
     */
    @Override
    public Object processCustomAdapterRuntimeMessage(String pluginId, Properties properties) {
        LOGGER.log(Level.INFO, "Starting re-direction of {0} command for adapter {1}.",
                new Object[] {"CustomAdapterRuntime".intern(), pluginId});
        properties.setProperty("ConnectionType", pluginId);
        AbstractCpiCommand command = new CustomAdapterRuntimeCommand();
        command.setPayload(properties);
        commands.put(command.getId(),command);
        execute(command);
        LOGGER.log(Level.INFO, "Completed re-direction of {0} command for adapter {1}.", 
                    new Object[]{"CustomAdapterRuntime".intern(), pluginId});
        commands.remove(command.getId());
            Object result = command.getPayload();
        LOGGER.log(Level.FINEST, "CustomAdapterRuntime command response - {0}", result);
        LOGGER.log(Level.INFO, "CustomAdapterRuntime command execution completed.");
        return result;
    }
}
