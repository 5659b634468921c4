package oracle.cloud.cpi.agent.transport;

import java.util.logging.Logger;

import javax.jms.Destination;

import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;

/**
 * Factory class to create instances of {@link CpiMessageProducer}
 */
public class CpiMessageProducerFactory {
  private static final Logger LOGGER = Logger.getLogger(CpiMessageProducerFactory.class.getName());

  /**
   * Single shared instance. The constructor is private, so getInstance is the only way to obtain
   * it.
   */
  private static final CpiMessageProducerFactory ourInstance = new CpiMessageProducerFactory();

  private CpiMessageProducerFactory() {
  }

  public static CpiMessageProducerFactory getInstance() {
    return ourInstance;
  }

  /**
   * Creates an instance of {@code CpiMessageProducer} from the provided connection factory and the given producer directed at
   * the destination {@code destinationName}.
   *
   * @param omcsConnectionFactory
   * @param destinationName
   * @return
   */
  public CpiMessageProducer createCpiMessageProducer(OmcsConnectionFactory omcsConnectionFactory, String destinationName) {
    return createCpiMessageProducer(omcsConnectionFactory, null, destinationName, null);
  }

  /**
   * Creates an instance of {@code CpiMessageProducer} from the provided connection factory and the given producer directed at
   * the destination {@code destination}.
   *
   * @param omcsConnectionFactory
   * @param destination
   * @return
   */
  public CpiMessageProducer createCpiMessageProducer(OmcsConnectionFactory omcsConnectionFactory, Destination destination) {
    return createCpiMessageProducer(omcsConnectionFactory, null, null, destination);
  }

  /**
   * Creates an instance of {@code CpiMessageProducer} from the provided connection and directed at
   * the destination {@code destinationName}.
   *
   * @param omcsConnection
   * @param destinationName
   * @return
   */
  public CpiMessageProducer createCpiMessageProducer(OmcsConnection omcsConnection, String destinationName) {
    return createCpiMessageProducer(null, omcsConnection, destinationName, null);

  }

  /**
   * Creates an instance of {@code CpiMessageProducer} from the provided connection and directed at
   * the destination {@code destination}.
   *
   * @param omcsConnection
   * @param destination
   * @return
   */
  public CpiMessageProducer createCpiMessageProducer(OmcsConnection omcsConnection, Destination destination) {
    return createCpiMessageProducer(null, omcsConnection, null, destination);

  }


  /**
   * When the connection factory is non-null it wins over the connection. When the Destination
   * object is non-null, it wins and the name is never set, so only one target reaches the
   * producer. Each public overload passes exactly one connection source and one target.
   */
  private CpiMessageProducer createCpiMessageProducer(OmcsConnectionFactory omcsConnectionFactory, OmcsConnection omcsConnection, String destinationName, Destination destination) {
    CpiMessageProducer cpiMessageProducer = null;

    if(omcsConnectionFactory != null) {
      cpiMessageProducer = new CpiMessageProducer(omcsConnectionFactory);
    } else {
      cpiMessageProducer = new CpiMessageProducer(omcsConnection);
    }

    if (destination != null) {
      cpiMessageProducer.setDestination(destination);  
    } else {
      cpiMessageProducer.setDestinationName(destinationName);  
    }

    return cpiMessageProducer;

  }
}
