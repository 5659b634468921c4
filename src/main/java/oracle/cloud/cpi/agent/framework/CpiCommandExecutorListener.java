/*
 * Callback an executor uses to pass a command on or to ask to be dropped.
 */
package oracle.cloud.cpi.agent.framework;

public interface CpiCommandExecutorListener {

    public void receive(CpiCommand command);
    
    public void remove(CpiCommandExecutor commandExecutor);
    
}
