/*
 * The concrete initialization event that InitializationEventNotifier sends on completion.
 */
package oracle.cloud.cpi.agent.events;

public class SaveInitializedConfigurationEvent extends InitializationEvent {
    public SaveInitializedConfigurationEvent(Object source) {
        super(source);
    }
}
