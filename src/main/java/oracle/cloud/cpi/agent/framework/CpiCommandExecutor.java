/*
 * Contract for something that runs commands and reports back to a registered listener.
 */
package oracle.cloud.cpi.agent.framework;

/**
 * General command executor interface
 */
public interface CpiCommandExecutor {

    void execute(CpiCommand command);

    void addListener(CpiCommandExecutorListener listener);
    
}
