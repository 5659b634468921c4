/*
 * Callback contract for objects told that initialization has completed.
 */
package oracle.cloud.cpi.agent.events;

import java.util.EventListener;

public interface InitializationEventListener extends EventListener {
    void handleEvent(InitializationEvent event);
}
