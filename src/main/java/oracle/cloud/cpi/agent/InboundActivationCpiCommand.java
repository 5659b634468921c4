package oracle.cloud.cpi.agent;

/**
 * Responsible for creating JcaInboundHandler for Trigger (Inbound) Scenario
 * 
 */
public class InboundActivationCpiCommand extends ActivationCpiCommand {

    /**
     * Adds no behaviour of its own; all handling comes from ActivationCpiCommand.
     */
    private static final long serialVersionUID = 2170173376293964714L;

}
