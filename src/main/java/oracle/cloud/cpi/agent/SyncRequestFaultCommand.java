/*
 * Runs a one-way JCA invocation for the JcaCpiMessage carried as payload and replaces the payload
 * with the string "success", or with the exception raised, unwrapped through JCA binding and WSIF
 * layers. execute runs doRequest only while the response flag is unset, then sets it.
 */
package oracle.cloud.cpi.agent;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.invoke.api.Invocation;
import oracle.cloud.cpi.invoke.api.JcaInvocationFactory;
import oracle.tip.adapter.sa.api.JCABindingException;
import oracle.tip.adapter.sa.impl.fw.ext.org.collaxa.thirdparty.apache.wsif.WSIFException;

public class SyncRequestFaultCommand extends AbstractCpiCommand {

    private static final long serialVersionUID = -8101829876660641725L;

    private static final Logger LOGGER = Logger.getLogger(SyncRequestFaultCommand.class.getName());

    /**
     * Each instance gets a random UUID as its id and is typed as RUNTIME.
     */
    public SyncRequestFaultCommand() {
        super(UUID.randomUUID().toString());
        setType(CpiCommandType.RUNTIME);
    }

     
    @Override
    public void execute() {
        LOGGER.log(Level.INFO, " {0} Command Executed...", new Object[] { "SyncRequestFault" });
        if (isResponse()) {
            LOGGER.log(Level.INFO, " Processing {0} response...", new Object[] { "SyncRequestFault" });
        } else {
            LOGGER.log(Level.INFO, " Processing {0} request...", new Object[] { "SyncRequestFault" });
            doRequest();
            setResponse(true);
        }

    }
 
    
     private void doRequest() {
        Object response = null;
        try { 
           JcaCpiMessage message = (JcaCpiMessage)getPayload();
           LOGGER.log(Level.INFO, "Starting jca invocation for message {0}.", message.getId());
           Invocation jcaInvocation =
                                     JcaInvocationFactory.INSTANCE.getJcaInvocation(message);
           // execute, not executeReqRes, is called, so no reply message is kept; only the absence
           // of an exception signals success.
           jcaInvocation.execute(message);
           response = "success";
         } catch (Exception ex) {
              LOGGER.log(Level.SEVERE, "Error in performing SyncRequestFault invocation", ex);
              // Unlike the request-response command, the throwable itself becomes the payload
              // rather than being wrapped in a message.
              response = retrieveException(ex);
          }              
        LOGGER.log(Level.INFO, "Response from {0} execution {1}", new Object[] { "SyncRequestFault", response });
          setPayload(response);
     }
    
     
     private Throwable retrieveException(Throwable t) {
    Throwable cause = t.getCause();
    // With chain Exception, JCABindingException, WSIFException, SQLException the SQLException is
    // returned; a JCABindingException without a cause leaves t returned unchanged.
    if((cause instanceof JCABindingException) && cause.getCause() != null) {
      cause = cause.getCause();
      if((cause instanceof WSIFException) && cause.getCause() != null) {
        return cause.getCause();
      }
      return cause;
    }
    return t;
  }
    

}
