package oracle.cloud.cpi.agent.transport;

/**
 * Interface for Oracle Messaging Cloud Service Connection Factory.
 */
public interface CpiConnectionFactory {
    
}
