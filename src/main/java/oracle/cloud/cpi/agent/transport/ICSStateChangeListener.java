/*
 * Tracks whether connectivity to ICS is up and, when quiescable inbound endpoints exist, quiesces
 * them after a long outage and restores them once the connection returns. A down notification
 * flips the state and starts a worker thread that checks every 15 seconds; after 20 checks, 300
 * seconds, it quiesces all endpoints and records that. An up notification flips the state back,
 * and if endpoints were quiesced it starts a worker again, which skips the wait loop and
 * unquiesces them. The volatile flags are shared between notifying threads and the worker, and
 * repeated notifications of the same state are ignored.
 */
package oracle.cloud.cpi.agent.transport;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.inbound.JcaInboundHandlerFactory;

public class ICSStateChangeListener {

    /**
     * Starts true, so the first down notification is acted on and an up notification before any
     * down is ignored.
     */
    private volatile boolean isIcsUp = true;
    /**
     * Set only after quiesceAllEndpoints returns; tells the next up notification that endpoints
     * must be restored.
     */
    private volatile boolean enpointsQuiesced = false;
    /**
     * Set before the worker starts and cleared by it on every exit path, so no second worker is
     * started while one is shown as running.
     */
    private volatile boolean isQuiescingThreadRunning = false;

    /**
     * Does nothing when no quiescable endpoint exists, even the state change, so isIcsUp stays
     * true in that case.
     */
    public void notifyIcsDownStatus(String errCode, String errString, Exception e) {
        if (!JcaInboundHandlerFactory.INSTANCE.isQuiescableEndpointAvailable()) {
            Logger.getLogger(ICSStateChangeListener.class.getName()).log(Level.INFO, "No quiescable endpoint available. No operation needed");
            return;
        }
        
        if (!isIcsUp) {
            Logger.getLogger(ICSStateChangeListener.class.getName()).log(Level.INFO, "Already notified. Ignoring this ICS down notification");
            return;
        }

        // Cleared before the worker starts so the worker's loop condition holds from its first
        // check.
        isIcsUp = false;

        if (e != null) {

            Logger.getLogger(ICSStateChangeListener.class.getName()).log(Level.SEVERE, "ICS down notified. Notification code - " + errCode + " error Message - " + errString, e);
        }
        else {
            Logger.getLogger(ICSStateChangeListener.class.getName()).log(Level.SEVERE, "ICS connection exception encountered ", e);
        }
        startQuiescingThread();
    }

    public void notifyIcsUpStatus() {
        if (!JcaInboundHandlerFactory.INSTANCE.isQuiescableEndpointAvailable()) {
            Logger.getLogger(ICSStateChangeListener.class.getName()).log(Level.INFO, "No quiescable endpoint available. No operation needed");
            return;
        }


        if (isIcsUp) {
            Logger.getLogger(ICSStateChangeListener.class.getName()).log(Level.INFO, "Already notified. Ignoring this ICS up notification");
            return;
        }

        // Setting this first makes a running worker leave its loop at its next check.
        isIcsUp = true;
        // Without earlier quiescing, nothing needs restoring and any running worker exits on its
        // own.
        if (enpointsQuiesced) {
            startQuiescingThread();
        }

    }

    /**
     * Synchronized so that two concurrent notifications cannot both see the flag clear and start
     * two workers.
     */
    private synchronized void startQuiescingThread() {
        if (!isQuiescingThreadRunning) {
            isQuiescingThreadRunning = true;
            EndpointQuiescingHandler quiescingHandler = new EndpointQuiescingHandler();
            quiescingHandler.start();
        }
    }
    
    class EndpointQuiescingHandler extends Thread{    
        @Override
        public void run() {
            int retryCount = 0;
            isQuiescingThreadRunning = true;
            Logger.getLogger(ICSStateChangeListener.class.getName()).log(Level.INFO, "Started endpoints quiescing thread");
            while (!isIcsUp) {
                try {
                    Logger.getLogger(ICSStateChangeListener.class.getName()).log(Level.INFO, "ICS connectivity is down waiting for 15 seconds");
                    Thread.sleep(15 * 1000);
                    // Counted only after a full sleep; an interrupted sleep is logged and the wait
                    // repeats without counting.
                    retryCount++;
                    if (!isIcsUp) {
                        // The elapsed time simplifies to retryCount times 15, for example 45
                        // seconds after the third check.
                        Logger.getLogger(ICSStateChangeListener.class.getName()).log(Level.INFO, "ICS connectivity is down even after " + ((retryCount * 15 * 1000) / 1000) + " seconds");
                        if (retryCount >= 20) {
                            Logger.getLogger(ICSStateChangeListener.class.getName()).log(Level.WARNING, "We have reached maximum time of " + ((retryCount * 15 * 1000) / 1000) + " seconds. Quiesced all the endpoints...");
                            // If this throws, the flag stays false and the loop keeps running with
                            // the count at 20 or more, so quiescing is attempted again after each
                            // further 15-second wait.
                            JcaInboundHandlerFactory.INSTANCE.quiesceAllEndpoints();
                            enpointsQuiesced = true;
                            break;
                        }
                    } else {
                        isQuiescingThreadRunning = false;
                        Logger.getLogger(ICSStateChangeListener.class.getName()).log(Level.INFO, "ICS connectivity is restored. No need to Quiesce endpoints. Exiting EndpointQuiescingHandler");
                        return;

                    }
                } catch (Exception e) {
                    Logger.getLogger(ICSStateChangeListener.class.getName()).log(Level.INFO, "Error encountered while Quiescing the endpoints", e);

                }
            }
            // Reached both by a worker started from an up notification, which skips the loop, and
            // after quiescing, where it only unquiesces if connectivity came back by then.
            if (isIcsUp) {
                Logger.getLogger(ICSStateChangeListener.class.getName()).log(Level.INFO, "ICS connectivity is restored. All the endpoints would be activated");

                JcaInboundHandlerFactory.INSTANCE.unquiesceAllEndpoints();
                enpointsQuiesced = false;
                Logger.getLogger(ICSStateChangeListener.class.getName()).log(Level.INFO, "All the endpoints are re-activated");
            }
            isQuiescingThreadRunning = false;
            Logger.getLogger(ICSStateChangeListener.class.getName()).log(Level.INFO, "Completed running endpoints quiescing thread");
            
        }    
    }
}
