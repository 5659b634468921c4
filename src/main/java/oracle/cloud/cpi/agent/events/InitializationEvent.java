/*
 * Abstract base for events raised when agent initialization completes.
 */
package oracle.cloud.cpi.agent.events;

import java.util.EventObject;

public abstract class InitializationEvent extends EventObject {
    public InitializationEvent(Object source) {
        super(source);
    }
}
