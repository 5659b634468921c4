/*
 * Bridges local command execution and a message transport in both directions. Outgoing commands
 * are wrapped in a RemoteCpiCommand stamped with the transporter id, placed in a CpiMessage under
 * the COMMAND header with a derived COMMAND_TYPE, and handed to the transporter. Incoming messages
 * are unpacked, stamped with this transporter's id, turned into responses when they carry an
 * error, and passed to the single registered listener. The constructor registers this object as a
 * receiver right away, so addListener must run before the transporter delivers anything, because
 * received and closed use the callback without a null check.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.AbstractCpiCommand;
import oracle.cloud.cpi.agent.ActivationCpiCommand;
import oracle.cloud.cpi.agent.CustomAdapterRuntimeCommand;
import oracle.cloud.cpi.agent.GroundCloudRuntimeCpiCommand;
import oracle.cloud.cpi.agent.GroundCloudRuntimeReqResCpiCommand;
import oracle.cloud.cpi.agent.HealthCheckCpiCommand;
import oracle.cloud.cpi.agent.InboundDeactivationCpiCommand;
import oracle.cloud.cpi.agent.SyncReqResCommand;
import oracle.cloud.cpi.agent.SyncRequestFaultCommand;
import oracle.cloud.cpi.agent.framework.CpiCommand;
import oracle.cloud.cpi.agent.framework.CpiCommandExecutor;
import oracle.cloud.cpi.agent.framework.CpiCommandExecutorListener;
import oracle.cloud.cpi.agent.framework.CpiCommandType;
import oracle.cloud.cpi.agent.framework.CpiTransporter;
import oracle.cloud.cpi.agent.framework.CpiTransporterListener;
import oracle.cloud.cpi.agent.framework.RemoteCpiCommand;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.CpiMessageImpl;
import oracle.cloud.cpi.common.core.CpiMessageType;

public class DistributedCpiCommandExecutorOmcs implements CpiCommandExecutor, CpiTransporterListener
{
   private static final Logger LOGGER = Logger.getLogger(DistributedCpiCommandExecutorOmcs.class.getName());
   
   private final CpiTransporter transporter;
   
   /**
    * Set only by addListener; null until then.
    */
   private CpiCommandExecutorListener callback;

   public DistributedCpiCommandExecutorOmcs(CpiTransporter transporter)
   {
      this.transporter = transporter;
      this.transporter.addReceiver(this);
   }
   
   @Override
   public void execute(CpiCommand command)
   {
     // A remote command whose source already equals this transporter's id is dropped rather than
     // sent. Because received stamps that id onto every incoming command, a command that arrived
     // here and is executed again is not echoed back out; a null source is still sent.
     if (command instanceof RemoteCpiCommand){
         if ( ((RemoteCpiCommand)command).getSource() == null || (!((RemoteCpiCommand)command).getSource().equals(transporter.getId() ))){
            send(command);
         }
     }
     else {
        send(command);
     }
   }

   private void send(CpiCommand command)
   {
      RemoteCpiCommand wrappedCommand = null;
      if (!(command instanceof RemoteCpiCommand))
      {
         LOGGER.log(Level.FINER, "Wrapping command {0} for remote execution.", command);
         // Plain commands get a new wrapper whose source is this transporter.
         wrappedCommand = new RemoteCpiCommand(transporter.getId(), command);
      }
      else
      {
        wrappedCommand = ((RemoteCpiCommand) command);
        // An existing wrapper is reused but its source is overwritten, so the receiving side sees
        // this transporter as the sender.
        wrappedCommand.setSource(transporter.getId());
      }
      CpiMessage cMsg = new CpiMessageImpl();
      cMsg.getHeaders().put("COMMAND", wrappedCommand);
      cMsg.getHeaders().put("COMMAND_TYPE", getCommandType(wrappedCommand));
      LOGGER.log(Level.INFO, "Message {0} with wrapped command {1} available to be sent using transport {2} ", new Object[]{cMsg.getId(), wrappedCommand, transporter});
      transporter.send(cMsg);
   }
   
   /**
    * The instanceof checks run in order and the first match wins, so a command that is an instance
    * of two listed types gets the earlier type. SyncRequestFaultCommand maps to RUNTIME, not a
    * sync type; CustomAdapterRuntimeCommand supplies its own type; anything unmatched falls
    * through to DESIGN.
    */
   private CpiCommandType getCommandType(RemoteCpiCommand wrappedCommand)
   {
      if (wrappedCommand.getWrappedCommand() instanceof ActivationCpiCommand)
      {
	     return CpiCommandType.ACTIVATION;
      }
      else if(wrappedCommand.getWrappedCommand() instanceof InboundDeactivationCpiCommand)
      {
	     return CpiCommandType.DEACTIVATION;
      }
      else if(wrappedCommand.getWrappedCommand() instanceof SyncReqResCommand)
      {
	     return CpiCommandType.RUNTIME_SYNC;
      }
      else if(wrappedCommand.getWrappedCommand() instanceof SyncRequestFaultCommand)
      {
    	 return CpiCommandType.RUNTIME;
      }
      else if(wrappedCommand.getWrappedCommand() instanceof GroundCloudRuntimeCpiCommand)
      {
        return CpiCommandType.GROUND_CLOUD_RUNTIME;
	  }
      else if(wrappedCommand.getWrappedCommand() instanceof GroundCloudRuntimeReqResCpiCommand)
      {
        return CpiCommandType.GROUND_CLOUD_RUNTIME_SYNC;
	  }
      else if(wrappedCommand.getWrappedCommand() instanceof HealthCheckCpiCommand)
      {
          return CpiCommandType.HEALTH;
      }
      else if (wrappedCommand.getWrappedCommand() instanceof CustomAdapterRuntimeCommand)
      {
          return ((CustomAdapterRuntimeCommand)wrappedCommand.getWrappedCommand()).getType();
      }
      else
      {
	     return CpiCommandType.DESIGN;
      }
   }
   
   @Override
   public void addListener(CpiCommandExecutorListener listener)
   {
      // Holds one listener only; a second call replaces the first.
      this.callback = listener;
   }

   @Override
   public void received(Object data, CpiTransporter source)
   {
      // Assumes the payload is a CpiMessage whose COMMAND header holds a RemoteCpiCommand; other
      // input fails with a ClassCastException here or a NullPointerException on the next call.
      CpiMessage cMsg = (CpiMessage) data;
      RemoteCpiCommand command = (RemoteCpiCommand) cMsg.getHeaders().get("COMMAND");
      // Stamping this transporter's id lets execute recognise and skip the command if the listener
      // runs it again.
      command.setSource(transporter.getId());
      LOGGER.log(Level.INFO, "Received message {0} with wrapped command {1}. Sending for local execution.", new Object[]{cMsg.getId(), command});

      // For ERROR messages, the ERROR header becomes the wrapped command's payload and the command
      // is flagged as a response; this requires the wrapped command to be an AbstractCpiCommand.
      if (cMsg.getMessageType() == CpiMessageType.ERROR)
      {
         ((AbstractCpiCommand)command.getWrappedCommand()).setPayload(cMsg.getHeaders().get("ERROR"));
         ((AbstractCpiCommand)command.getWrappedCommand()).setResponse(true);
      }

      callback.receive(command);
   }

   @Override
   public void closed(CpiTransporter source)
   {
      // On transport close the listener is asked to drop this executor.
      callback.remove(this);
   }
}
