/*
 * A stateless singleton that builds NonTransactedCpiMessageProducer instances which have not been
 * initialized yet. Four public overloads choose between a connection factory and an existing
 * connection, and between a destination name and a Destination. All four pass nulls for the
 * choices they do not use into one private builder. Callers must still call initialize() on the
 * returned producer before sending.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.logging.Logger;

import javax.jms.Destination;

import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;

public class NonTransactedCpiMessageProducerFactory {
    private static final Logger LOGGER = Logger.getLogger(NonTransactedCpiMessageProducerFactory.class.getName());
    /**
     * Created eagerly when the class loads; the factory keeps no state, so one shared instance is
     * enough.
     */
    private static final NonTransactedCpiMessageProducerFactory ourInstance = new NonTransactedCpiMessageProducerFactory();

    private NonTransactedCpiMessageProducerFactory() {
    }

    public static NonTransactedCpiMessageProducerFactory getInstance() {
        return ourInstance;
    }

    public NonTransactedCpiMessageProducer createCpiMessageProducer(OmcsConnectionFactory omcsConnectionFactory, String destinationName){
        return createCpiMessageProducer(omcsConnectionFactory, null, destinationName, null);
    }

    public NonTransactedCpiMessageProducer createCpiMessageProducer(OmcsConnectionFactory omcsConnectionFactory, Destination destination){
        return createCpiMessageProducer(omcsConnectionFactory, null, null, destination);
    }

    public NonTransactedCpiMessageProducer createCpiMessageProducer(OmcsConnection omcsConnection, String destinationName) {
        return createCpiMessageProducer(null, omcsConnection, destinationName, null);
    }

    public NonTransactedCpiMessageProducer createCpiMessageProducer(OmcsConnection omcsConnection, Destination destination) {
        return createCpiMessageProducer(null, omcsConnection, null, destination);
    }

    /**
     * A non-null factory is preferred over the connection, and a non-null Destination is set
     * instead of the name, so at most one destination field is set on the producer. A null
     * argument drops to the other branch: for example, a null Destination leaves both destination
     * fields null.
     */
    private NonTransactedCpiMessageProducer createCpiMessageProducer(OmcsConnectionFactory omcsConnectionFactory, OmcsConnection omcsConnection, String destinationName, Destination destination) {
        NonTransactedCpiMessageProducer cpiMessageProducer = null;
        if (omcsConnectionFactory != null) {
            cpiMessageProducer = new NonTransactedCpiMessageProducer(omcsConnectionFactory);
        } else {
            cpiMessageProducer = new NonTransactedCpiMessageProducer(omcsConnection);
        }

        if (destination != null) {
            cpiMessageProducer.setDestination(destination);
        } else {
            cpiMessageProducer.setDestinationName(destinationName);
        }

        return cpiMessageProducer;
    }
}
