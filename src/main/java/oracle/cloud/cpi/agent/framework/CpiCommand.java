package oracle.cloud.cpi.agent.framework;

import java.io.Serializable;

/**
 * General command interface to be implemented by all commands passed over the command bus
 */
public interface CpiCommand extends Serializable {
    
    /**
     * Executes the command.
     */
    void execute();
    
}
