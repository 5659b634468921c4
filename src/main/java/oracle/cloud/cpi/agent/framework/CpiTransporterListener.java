/*
 * Callback notified of each incoming message with its transporter, and when that transporter
 * closes.
 */
package oracle.cloud.cpi.agent.framework;

public interface CpiTransporterListener {

    void received(Object cpiMessage, CpiTransporter transporter);
    
    void closed(CpiTransporter transporter);
    
}
