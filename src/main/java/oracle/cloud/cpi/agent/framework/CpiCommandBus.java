package oracle.cloud.cpi.agent.framework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of the command bus.
 */
public class CpiCommandBus implements CpiCommandExecutorListener {
    
    private List<CpiCommandExecutor> executors = Collections.synchronizedList(new ArrayList<CpiCommandExecutor>());
    
    @Override
    public void receive(CpiCommand command) {
        execute(command);
    }

    public void execute(CpiCommand command) {
        for (CpiCommandExecutor cpiCommandExecutor : executors) {
            cpiCommandExecutor.execute(command);
        }
    }
    
    public void addCommandExecutor(CpiCommandExecutor executor) {
        executors.add(executor);
        executor.addListener(this);
    }

    public void removeCommandExecutor(CpiCommandExecutor executor) {
        executors.remove(executor);
    }

    @Override
    public void remove(CpiCommandExecutor executor) {
        executors.remove(executor);
    }
    
}
