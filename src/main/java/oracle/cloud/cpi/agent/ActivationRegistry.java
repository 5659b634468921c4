package oracle.cloud.cpi.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.cloud.cpi.agent.store.ActivationObject;

/**
 * The endpoints activated on this agent, as last known by the boot activation and the sync with the cloud.
 */
public enum ActivationRegistry {

    INSTANCE;

    private final List<ActivationObject> activations = new CopyOnWriteArrayList<>();

    public synchronized void add(List<ActivationObject> activationObjects) {
        for (ActivationObject activationObject : activationObjects) {
            if (!activations.contains(activationObject)) {
                activations.add(activationObject);
            }
        }
    }

    public synchronized void remove(List<ActivationObject> activationObjects) {
        activations.removeAll(activationObjects);
    }

    public List<ActivationObject> get() {
        return new ArrayList<>(activations);
    }
}
