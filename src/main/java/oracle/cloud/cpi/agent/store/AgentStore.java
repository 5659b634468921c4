package oracle.cloud.cpi.agent.store;

/**
 * Store of the agent's activated endpoints and their artifacts.
 */
public abstract class AgentStore {

    /**
     * @param activationId the activation the artifacts belong to
     * @param data a zip of the endpoint's artifacts, or one artifact document
     */
    public static Artifacts createAgentArtifacts(String activationId, byte[] data) {
        return new Artifacts(data);
    }

    public abstract void addActivation(ActivationObject activationObject) throws Exception;

    /**
     * @return the activation with its artifacts, fetched from OIC
     */
    public abstract ActivationObject getActivation(String activationId, String endpointId,
                                                   ActivationObject.Direction direction) throws Exception;

    public abstract void deleteActivation(ActivationObject activationObject) throws Exception;
}
