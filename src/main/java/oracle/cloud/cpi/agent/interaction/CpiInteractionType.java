/*
 * Lists the two interaction kinds, activation and runtime, with no further data.
 */
package oracle.cloud.cpi.agent.interaction;

public enum CpiInteractionType {
ACTIVATION,
RUNTIME;
}
