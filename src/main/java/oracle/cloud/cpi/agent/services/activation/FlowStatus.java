/*
 * Lifecycle states of a flow: activating, activated, deactivating and deactivated.
 */
package oracle.cloud.cpi.agent.services.activation;

public enum FlowStatus
{
  ACTIVATED,
  ACTIVATION_STARTED,
  DEACTIVATED,
  DEACTIVATION_STARTED;
}
