/*
 * Logs each JMS connection failure at SEVERE and, when a factory has been given, asks that factory
 * to reset. Without a factory it only logs.
 */
package oracle.cloud.cpi.agent.transport.omcs;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

public class OmcsConnectionExceptionListener
implements ExceptionListener
{
  private static final Logger LOGGER = Logger.getLogger(OmcsConnectionExceptionListener.class.getName());
  private OmcsConnectionFactory omcsConnectionFactory;

  OmcsConnectionExceptionListener()
  {
  }

  OmcsConnectionExceptionListener(OmcsConnectionFactory omcsConnectionFactory)
  {
    this.omcsConnectionFactory = omcsConnectionFactory;
  }

  /**
   * Runs on the provider's thread, so any work done by reset happens there too.
   */
  public void onException(JMSException e)
  {
    LOGGER.log(Level.SEVERE, e.getMessage(), e);
    if(omcsConnectionFactory != null)
    {
      omcsConnectionFactory.reset();
    }
  }

  public OmcsConnectionFactory getOmcsConnectionFactory()
  {
    return omcsConnectionFactory;
  }

  public void setOmcsConnectionFactory(OmcsConnectionFactory omcsConnectionFactory)
  {
    this.omcsConnectionFactory = omcsConnectionFactory;
  }
}
