/*
 * Produces OmcsConnectionFactory instances through a single creation method.
 */
package oracle.cloud.cpi.agent.transport.omcs;

public interface OmcsConnectionFactoryFactory
{
  OmcsConnectionFactory createOmcsConnectionFactory();
}
