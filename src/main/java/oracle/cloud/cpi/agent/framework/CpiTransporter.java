package oracle.cloud.cpi.agent.framework;

/**
 * Interface to be implemented by all classes sending CpiMessages to a particular endpoint
 * 
 */
public interface CpiTransporter {
    
    /** Returns the id uniquely identifying the transport provider */    
    String getId();
    
    /**
     * Listeners are told of incoming messages and of this transporter closing.
     */
    void addReceiver(CpiTransporterListener listener);    
    
    void removeReceiver(CpiTransporterListener listener);
    
    /**
     * Message and result types are not fixed here.
     */
    Object send(Object cpiMessage);
    
}
