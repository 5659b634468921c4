/*
 * Runs a synchronous request-response JCA invocation for the JcaCpiMessage carried as payload and
 * replaces the payload with the reply message. execute runs doRequest only while the response flag
 * is unset, then sets it. On any failure the payload becomes a new message whose data is the
 * exception, unwrapped through JCA binding and WSIF layers by retrieveException.
 */
package oracle.cloud.cpi.agent;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessageImpl;
import oracle.cloud.cpi.invoke.api.Invocation;
import oracle.cloud.cpi.invoke.api.JcaInvocationFactory;
import oracle.tip.adapter.sa.api.JCABindingException;
import oracle.tip.adapter.sa.impl.fw.ext.org.collaxa.thirdparty.apache.wsif.WSIFException;

public class SyncReqResCommand extends AbstractCpiCommand {

    private static final long serialVersionUID = -6691843299030135449L;

    private static final Logger LOGGER = Logger.getLogger(SyncReqResCommand.class.getName());

    /**
     * Each instance gets a random UUID as its id and is typed as RUNTIME_SYNC.
     */
    public SyncReqResCommand() {
        super(UUID.randomUUID().toString());
        setType(CpiCommandType.RUNTIME_SYNC);
    }

    @Override
    public void execute() {
        LOGGER.log(Level.INFO, " {0} Command Executed...", new Object[] { "SyncReqRes".intern()});
        if (isResponse()) {
            LOGGER.log(Level.INFO, " Processing {0} response...", new Object[] { "SyncReqRes".intern() });
        } 
        else {
            LOGGER.log(Level.INFO, " Processing {0} request...", new Object[] { "SyncReqRes".intern() });
            doRequest();
            setResponse(true);
        }
    }

    private void doRequest() {
        JcaCpiMessage result = null;
        try {
            JcaCpiMessage message = (JcaCpiMessage)getPayload();
            LOGGER.log(Level.INFO, "Starting jca invocation for message {0}.", message.getId());
            Invocation jcaInvocation =
                                          JcaInvocationFactory.INSTANCE.getJcaInvocation(message);
            // The invocation is chosen by the factory from the message itself, and its reply is
            // cast to JcaCpiMessage.
            result = (JcaCpiMessage) jcaInvocation.executeReqRes(message);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error in performing syncReqRes invocation", ex);
            // Failures are still returned as a message, so the caller always receives a
            // JcaCpiMessage payload.
            result = new JcaCpiMessageImpl();
            result.setData(retrieveException(ex));                
        }
        LOGGER.log(Level.INFO, "Response from {0} execution {1}", new Object[] { "syncReqRes", result });
        setPayload(result);
    }
    
    
    private Throwable retrieveException(Throwable t) {
        Throwable cause = t.getCause();
        // Only the cause of t is examined: for Exception, JCABindingException, WSIFException,
        // IOException the IOException is returned; when the chain stops early, the deepest
        // matching cause is returned, or t itself if no JCA binding cause exists.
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
