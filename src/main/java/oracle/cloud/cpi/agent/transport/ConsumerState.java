/*
 * Immutable record of one consumer thread's processing stage and the moment it was recorded.
 * Because the stage never changes after construction, each transition makes a new instance, and
 * its age measures the time since the last update.
 */
package oracle.cloud.cpi.agent.transport;

public class ConsumerState {
    public enum State { CALLING_OIC_TO_CONSUME, CALLING_OIC_TO_CONSUME_DONE, INVOKING_ADAPTER_TO_PROCESS,
                INVOKING_ADAPTER_TO_PROCESS_DONE, SENDING_RESPONSE_TO_OIC, SENDING_RESPONSE_TO_OIC_DONE,
                HANDLING_CAUGHT_EXCEPTION, THROWABLE_ENCOUNTERED
    }

    private long creationTimeStamp;
    private State state;

    public ConsumerState(State state) {
        this.creationTimeStamp = System.currentTimeMillis();
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public long getTimeFromCreation() {
        // Milliseconds since creation, measured on the wall clock, so clock adjustments shift it.
        return System.currentTimeMillis() - creationTimeStamp;
    }

    public long getCreationTimeStamp() {
        return this.creationTimeStamp;
    }

    @Override
    public String toString() {
        return "ConsumerState{" +
                "creationTimeStamp=" + creationTimeStamp +
                ", state=" + state +
                '}';
    }
}
