/*
 * Holds the state every command shares: an id fixed at construction, plus a type, a response flag
 * and a payload that callers set afterwards through setters. toString names only the concrete
 * class and the id, so log output never includes the payload.
 */
package oracle.cloud.cpi.agent;

import oracle.cloud.cpi.agent.framework.CpiCommand;
import oracle.cloud.cpi.agent.framework.CpiCommandType;

/**
 * Base of all commands: an id, a type, a payload and a flag telling whether the command carries the response.
 */
public abstract class AbstractCpiCommand implements CpiCommand {

    private static final long serialVersionUID = 4302874402372957620L;

    /**
     * Final, so the identity stays fixed while the type, response flag and payload are changed
     * through the setters.
     */
    private final String id;
    private CpiCommandType type;
    private boolean response;
    private Object payload;

    public AbstractCpiCommand(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public CpiCommandType getType() {
        return type;
    }

    public void setType(CpiCommandType type) {
        this.type = type;
    }

    public boolean isResponse() {
        return response;
    }

    public void setResponse(boolean response) {
        this.response = response;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        // getSimpleName gives the runtime subclass, not AbstractCpiCommand, so each command type
        // prints under its own name.
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
