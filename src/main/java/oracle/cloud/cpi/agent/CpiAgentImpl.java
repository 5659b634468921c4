/*
 * Agent that routes commands between the local runtime and the remote side. Local registration and
 * runtime commands are wrapped in a RemoteCpiCommand and passed to the command bus. Remote
 * commands whose source matches this agent's transporter id are unwrapped and executed, and
 * runtime responses are copied onto the matching pending command found by id. post and request
 * register a pending command, execute it on the calling thread, remove it and return whatever
 * payload it then holds.
 */
package oracle.cloud.cpi.agent;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.framework.CpiCommand;
import oracle.cloud.cpi.agent.framework.RemoteCpiCommand;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessageImpl;

public class CpiAgentImpl extends AbstractCpiAgent {    
        
                
    private static final Logger LOGGER = Logger.getLogger(CpiAgentImpl.class.getName()); 
    /**
     * Pending runtime commands keyed by command id, added just before execute and removed right
     * after, so a response only finds its request while that call is in progress.
     */
    private HashMap commands = new HashMap();  
    /**
     * Application type ids collected from registration responses; entries accumulate and are never
     * removed here.
     */
    private HashMap appTypeMap = new HashMap();
        
    /**
     * Default Ctor
     */    
    public CpiAgentImpl() {
        super(null);
    }    
     
    public CpiAgentImpl(String id) {
        super(id);
    }
    
    /**
     * Execute the supplied command, whether it is a local or a remote
     *  
     * @param command the command to be executed
     */
    @Override
    public void execute(CpiCommand command) {
        // Remote commands from any other source are ignored without logging.
        if (command instanceof RemoteCpiCommand) {
            if (((RemoteCpiCommand) command).getSource() != null && 
                    ((RemoteCpiCommand) command).getSource().equals(transporter.getId())) {
                    CpiCommand c=((RemoteCpiCommand)command).getWrappedCommand();
                    // The wrapped command runs first; only afterwards is its response flag checked
                    // to decide whether it is a reply.
                    c.execute();                
                    if(c instanceof RegistrationCpiCommand && ((RegistrationCpiCommand)c).isResponse()){
                        Map map = ((RegistrationCpiCommand)c).getApplicationTypeIdMap();
                        if(map != null && !map.isEmpty()){
                            appTypeMap.putAll(map);
                        }       
                            // Logged even when the response carried no ids.
                            LOGGER.log(Level.INFO, "Registration successful {0}", appTypeMap.size());
                            LOGGER.log(Level.INFO, "Registration successful {0}", appTypeMap);
                    }
                    else if(c instanceof GroundCloudRuntimeReqResCpiCommand && ((GroundCloudRuntimeReqResCpiCommand)c).isResponse()){
                        LOGGER.log(Level.INFO, "Processing {0} command response.", "GroundCloudRuntimeReqResCpiCommand".intern());
                        // If the pending entry was already removed, the lookup returns null and
                        // the response is dropped.
                        GroundCloudRuntimeReqResCpiCommand req = (GroundCloudRuntimeReqResCpiCommand) commands.get(((AbstractCpiCommand)c).getId());                            
                        if(req != null){
                        req.setPayload(((AbstractCpiCommand)c).getPayload());
                        req.setResponse(((AbstractCpiCommand)c).isResponse());
                        }
                    }else if(c instanceof GroundCloudRuntimeCpiCommand && ((GroundCloudRuntimeCpiCommand)c).isResponse()){
                        LOGGER.log(Level.INFO, "Processing {0} command return status.", "GroundCloudRuntimeCpiCommand".intern());
                        GroundCloudRuntimeCpiCommand req = (GroundCloudRuntimeCpiCommand) commands.get(((AbstractCpiCommand)c).getId());
                        if(req != null){
                        req.setPayload(((AbstractCpiCommand)c).getPayload());
                        req.setResponse(((AbstractCpiCommand)c).isResponse()); 
                        }
                    }               
            }
        }
        else {            
            // Only these three types are redirected; every other local command goes to the command
            // bus unchanged.
            if (command instanceof RegistrationCpiCommand || command instanceof GroundCloudRuntimeCpiCommand ||
                    command instanceof GroundCloudRuntimeReqResCpiCommand) {
                // re-direction of requests from runtime to agent
                command = new RemoteCpiCommand(command);
            }

            // handle local command executions
            commandBus.execute(command);
        }
    }
    
    

    /**
     * 1. Scan installed cpi-plugins
     * 2. register installed plugins into runtime.
     */
    @Override
    public void registerAppType() {
        
        CpiPluginScanner scanner = new CpiPluginScanner();
        // Null when no plugin configs were scanned or serializing them failed, and then nothing is
        // registered.
        byte[] data = scanner.getAdapterPluginConfigs();
        if (data !=null){
        CpiCommand command = new RegistrationCpiCommand();
        ((RegistrationCpiCommand) command).setPayload(data);
          execute(command);
        }
    }

  
    
    public Object post(Object message) {     
        JcaCpiMessage cpiMessage = (JcaCpiMessage) message;
        Object retValue = null;
        if(cpiMessage != null){
            AbstractCpiCommand command = new GroundCloudRuntimeCpiCommand();
            command.setPayload(cpiMessage);
            // Stored before execute so the response path can find it by id and copy the result
            // onto it.
            commands.put(command.getId(), command);
            execute(command);
            commands.remove(command.getId());
            // If no response was copied in during execute, the payload is still the message set
            // above, so the caller gets that message's data back.
            retValue = command.getPayload();
            if(retValue instanceof JcaCpiMessageImpl){
                // Unwraps the message so the caller receives its data rather than the message
                // object.
                retValue = ((JcaCpiMessageImpl)retValue).getData();
            }
            LOGGER.log(Level.INFO, "Response {0} received from {1} command.", new Object[] {retValue, GroundCloudRuntimeCpiCommand.class.getSimpleName().intern()});
        }
        return retValue;
    }
    
    public Object request(Object message) {        
        JcaCpiMessage cpiMessage = (JcaCpiMessage) message;
        Object retValue = null;
        if(cpiMessage != null){
            AbstractCpiCommand command = new GroundCloudRuntimeReqResCpiCommand();
            command.setPayload(cpiMessage);
            commands.put(command.getId(), command);
            execute(command);
            LOGGER.log(Level.INFO, "Completed re-direction of {0} command", new Object[] {GroundCloudRuntimeReqResCpiCommand.class.getSimpleName().intern()});
            commands.remove(command.getId());
            // Unlike post, the payload is returned as is, without unwrapping a JcaCpiMessageImpl.
            retValue = command.getPayload();
            LOGGER.log(Level.INFO, "Response {0} received from {1} command.", new Object[] {retValue, GroundCloudRuntimeReqResCpiCommand.class.getSimpleName().intern()});
        }
        return retValue;    
    }

    /**
    * String method.
    */
    @Override
    public String toString() {
        // Uses the id passed to the constructor, which may be null for the default constructor.
        return id;
    }    
    
}
