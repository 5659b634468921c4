/*
 * Publishes a message to the CPI runtime queue over an OMCS connection, using a short-lived
 * connection and producer for each call. The destination is the fixed channel name, prefixed by a
 * namespace resolved once at construction. Failures while connecting or sending are logged and
 * reported as false, and cleanup runs afterwards in every case.
 */
package oracle.cloud.cpi.agent.interaction;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.transport.NonTransactedCpiMessageProducer;
import oracle.cloud.cpi.agent.transport.NonTransactedCpiMessageProducerFactory;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnection;
import oracle.cloud.cpi.agent.transport.omcs.OmcsConnectionFactory;
import oracle.cloud.cpi.agent.transport.omcs.SingleOmcsConnectionFactoryFactory;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.CpiException;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.CpiMessageFactory;
import oracle.cloud.cpi.common.core.JcaCpiMessage;

public class RuntimeCpiInteractionImpl implements CpiInteraction {
	private static final Logger LOGGER = Logger.getLogger(RuntimeCpiInteractionImpl.class.getName());
    public static final String CPI_RUNTIME_CHANNEL = "CPI_RUNTIME_CHANNEL";
    private String namespacePrefix;
    
    
    /**
     * Passes null to the other constructor, so the prefix is whatever CpiUtils.getNamespace
     * returns for null.
     */
    public RuntimeCpiInteractionImpl() {
        this(null);
    }

    
    public RuntimeCpiInteractionImpl(String namespace) {
        namespacePrefix = CpiUtils.getNamespace(namespace);
    }

    
    /**
     * Publish the given message to the underlying CPI runtime queue. 
     * 
     * @param message the message to be published
     * @return true   if the publishing was successful
     */
    @Override
    public boolean publish(CpiMessage<?> message) {
    	boolean flag = false;
    	// Conversion sits outside the try, so an exception here reaches the caller instead of
    	// being logged and turned into false.
    	JcaCpiMessage runtimeMessage = CpiMessageFactory.createCpiMessageFactory().createJcaCpiMessage(message);
        OmcsConnectionFactory omcsConnectionFactory = null;
        OmcsConnection conn = null;
        NonTransactedCpiMessageProducer producer = null;
        String destinationName = null;
        try {
			omcsConnectionFactory = SingleOmcsConnectionFactoryFactory.INSTANCE.createOmcsConnectionFactory();
            conn = omcsConnectionFactory.createOmcsConnection();
            destinationName = getRuntimeDestinationName();
            producer = NonTransactedCpiMessageProducerFactory.getInstance().createCpiMessageProducer(conn, destinationName);
            producer.initialize();
            producer.send(runtimeMessage);
            LOGGER.log(Level.INFO, "Message {0} sent to {1}", new Object[]{message, destinationName});
            flag=true;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
            // Cleanup runs in reverse order of creation, producer first and then connection; a
            // CpiException from either is swallowed so it does not replace the result already held
            // in flag.
            if (producer != null) {
	            try {
					producer.shutdown();
	            } catch (CpiException ex) {
	                // ignore it
	            }
            }
            // Both are non-null only if creating the connection succeeded, so a failed factory
            // lookup skips this step.
            if (conn != null && omcsConnectionFactory != null) {
                try {
                    omcsConnectionFactory.destroyOmcsConnection(conn);
                } catch (CpiException ex) {
                    // ignore it
                }
            }
        }
    	return flag;
    }

    /**
     * With no prefix the name is CPI_RUNTIME_CHANNEL; with prefix "dev" it becomes
     * "dev_CPI_RUNTIME_CHANNEL".
     */
    private String getRuntimeDestinationName() {
        if (namespacePrefix == null) {
            return CPI_RUNTIME_CHANNEL;
        } else {
            return new StringBuilder(namespacePrefix).append("_").append(CPI_RUNTIME_CHANNEL).toString();
        }
    }
    
}
