/*
 * Creates and destroys OmcsConnection instances for one messaging service URI and can reset or
 * destroy itself as a whole.
 */
package oracle.cloud.cpi.agent.transport.omcs;

import oracle.cloud.cpi.agent.common.OmcsMessagingServiceURI;
import oracle.cloud.cpi.agent.transport.CpiConnectionFactory;
import oracle.cloud.cpi.common.core.CpiException;

public interface OmcsConnectionFactory
extends CpiConnectionFactory
{
  OmcsConnection createOmcsConnection()
  throws CpiException;

  void destroyOmcsConnection(OmcsConnection connection)
  throws CpiException;

  void destroy();
  OmcsMessagingServiceURI getOmcsMessagingServiceUri();
  void reset();

}
