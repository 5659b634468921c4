package oracle.cloud.cpi.agent.transport;

import java.util.logging.Logger;

import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;

/**
 * Factory class to create instances of {@link CpiMessageConsumer}
 */
public class CpiMessageConsumerFactory {
  private static final Logger LOGGER = Logger.getLogger(CpiMessageConsumerFactory.class.getName());

  /**
   * Single shared instance. The constructor is private, so getInstance is the only way to obtain
   * it.
   */
  private static final CpiMessageConsumerFactory ourInstance = new CpiMessageConsumerFactory();

  private CpiMessageConsumerFactory() {
  }

  public static CpiMessageConsumerFactory getInstance() {
    return ourInstance;
  }

  /**
   * Creates an instance of {@code CpiMessageConsumer} from the provided connection factory and the given consumer directed at
   * the destination {@code destinationName}.
   *
   * @param omcsConnectionFactory
   * @param destinationName
   * @return
   */
  public CpiMessageConsumer createCpiMessageConsumer(OmcsConnectionFactory omcsConnectionFactory, String destinationName) {
    return createCpiMessageConsumer(omcsConnectionFactory, null, destinationName);
  }

  /**
   * Creates an instance of {@code CpiMessageConsumer} from the provided connection and directed at
   * the destination {@code destinationName}.
   *
   * @param omcsConnection
   * @param destinationName
   * @return
   */
  public CpiMessageConsumer createCpiMessageConsumer(OmcsConnection omcsConnection, String destinationName) {
    return createCpiMessageConsumer(null, omcsConnection, destinationName);

  }

  /**
   * When the factory is non-null it wins, and the connection is ignored. Otherwise the consumer
   * gets the connection, and initialize relies on it being non-null. Each public overload passes
   * exactly one of the two.
   */
  private CpiMessageConsumer createCpiMessageConsumer(OmcsConnectionFactory omcsConnectionFactory, OmcsConnection omcsConnection, String destinationName) {
    CpiMessageConsumer cpiMessageConsumer = null;

    if(omcsConnectionFactory != null) {
      cpiMessageConsumer = new CpiMessageConsumer(omcsConnectionFactory);
    } else {
      cpiMessageConsumer = new CpiMessageConsumer(omcsConnection);
    }
    cpiMessageConsumer.setDestinationName(destinationName);

    return cpiMessageConsumer;

  }
}
