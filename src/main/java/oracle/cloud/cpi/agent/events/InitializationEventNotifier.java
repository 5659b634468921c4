/*
 * Holds a process-wide set of listeners; onInitializationComplete builds one
 * SaveInitializedConfigurationEvent, with this class's name as source, and passes it to each
 * listener in turn.
 */
package oracle.cloud.cpi.agent.events;

import java.util.HashSet;
import java.util.Set;

public class InitializationEventNotifier {
    /**
     * Being a set, an equal listener registered twice is called once; call order is unspecified.
     */
    private static Set<InitializationEventListener> listeners = new HashSet<>();

    public static void registerListener(InitializationEventListener eventListener) {
        listeners.add(eventListener);
    }

    public static void onInitializationComplete() {
        InitializationEvent event = new SaveInitializedConfigurationEvent(InitializationEventNotifier.class.getName());
        listeners.forEach(
                listener -> {
                    listener.handleEvent(event);
                }
        );
    }
}
