/*
 * Fans each command out to every registered executor, in registration order. It also registers
 * itself as each executor's listener, so an executor can feed a command back in through receive or
 * drop itself through remove.
 */
package oracle.cloud.cpi.agent.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementation of the command bus.
 */
public class CpiCommandBus implements CpiCommandExecutorListener {
    
    /**
     * Copy-on-write, so a dispatch loop walks a snapshot and executors added or removed
     * mid-dispatch don't disturb it; adding the same executor twice makes it run twice per
     * command.
     */
    private List<CpiCommandExecutor> executors = new CopyOnWriteArrayList<CpiCommandExecutor>();
    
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
