/*
 * Serializable wrapper that pairs a command with an optional source string and runs it by
 * delegating to the wrapped command. The no-arg constructor and the setters let an instance be
 * built field by field.
 */
package oracle.cloud.cpi.agent.framework;

import java.util.logging.Logger;

/**
 * Wrapper around a CPI command, optionally recording the source it came from.
 * Execution is delegated to the wrapped command.
 */
public class RemoteCpiCommand implements CpiCommand {

    private static final long serialVersionUID = -8791115319026056465L;
    private static final Logger LOGGER = Logger.getLogger(RemoteCpiCommand.class.getName());

    /**
     * Must be set before execute is called, or execute throws a NullPointerException.
     */
    private CpiCommand wrappedCommand;
    /**
     * Stays null when the single-argument or no-arg constructor is used.
     */
    private String source;
    
    public RemoteCpiCommand() {
        
    }
    
    public RemoteCpiCommand(CpiCommand actualCommand) {
        wrappedCommand = actualCommand;
    }
    
    public RemoteCpiCommand(String source, CpiCommand actualCommand) {
        wrappedCommand = actualCommand;
        this.source = source;
    }
    
    @Override
    public void execute() {
        wrappedCommand.execute();
    }

    public CpiCommand getWrappedCommand() {
        return wrappedCommand;
    }

    public void setWrappedCommand(CpiCommand wrappedCommand) {
        this.wrappedCommand = wrappedCommand;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
    
    
    
}
