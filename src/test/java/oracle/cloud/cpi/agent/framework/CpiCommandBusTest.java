/*
 * Checks that a bus hands each command to every registered executor, whether it enters through the
 * listener the bus gives an executor or through the bus's own execute, and that removing an
 * executor through that listener ends delivery to it.
 */
package oracle.cloud.cpi.agent.framework;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CpiCommandBusTest {

    /**
     * Keeps every command it is given and the last listener handed to it, so the test can push
     * commands into the bus from the executor's side.
     */
    private static class RecordingExecutor implements CpiCommandExecutor {
        final List<CpiCommand> executed = new ArrayList<>();
        CpiCommandExecutorListener listener;

        @Override
        public void execute(CpiCommand command) {
            executed.add(command);
        }

        @Override
        public void addListener(CpiCommandExecutorListener listener) {
            this.listener = listener;
        }
    }

    @Test
    public void commandReachesEveryExecutor() {
        CpiCommandBus bus = new CpiCommandBus();
        RecordingExecutor first = new RecordingExecutor();
        RecordingExecutor second = new RecordingExecutor();
        bus.addCommandExecutor(first);
        bus.addCommandExecutor(second);
        CpiCommand command = new RemoteCpiCommand(null);

        first.listener.receive(command);

        assertEquals(1, first.executed.size());
        assertEquals(command, second.executed.get(0));
        // After this removal only first is still registered, so the second delivery raises first
        // to 2 and leaves second at 1.
        first.listener.remove(second);
        bus.execute(command);
        assertEquals(1, second.executed.size());
        assertEquals(2, first.executed.size());
    }
}
