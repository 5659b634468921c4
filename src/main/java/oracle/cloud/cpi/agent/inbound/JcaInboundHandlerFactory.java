/*
 * Singleton cache holding one JCA inbound handler per unique activation key, shared by every
 * caller through a static map. A lookup creates and caches a handler on first use, and removal
 * takes it out of the cache and deactivates it. Quiesce and unquiesce walk every cached handler to
 * stop or restart its endpoints without removing it from the cache.
 */
package oracle.cloud.cpi.agent.inbound;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.store.ActivationObject;
import oracle.cloud.cpi.agent.store.StoreUtils;

public enum JcaInboundHandlerFactory {
    INSTANCE;
    private static final Logger LOGGER = Logger.getLogger(JcaInboundHandlerFactory.class.getName());
    private static final ConcurrentMap<String, JcaInboundHandler> inboundHandlerCache = new ConcurrentHashMap<String, JcaInboundHandler>();
    
    
    public JcaInboundHandler getJCAInboundHandler(ActivationObject activationObject) {
        String key = StoreUtils.getUniqueKey(activationObject);
        JcaInboundHandler jcaInboundHandler = null;
        // A null or empty key skips the cache entirely, and the method returns null.
        if (key != null && !key.isEmpty()) {
            // On a ConcurrentHashMap, computeIfAbsent runs the factory at most once per absent
            // key, so concurrent calls for the same activation get the same handler and the log
            // line appears only when one is actually built.
            jcaInboundHandler = inboundHandlerCache.computeIfAbsent(key, k -> {
                LOGGER.log(Level.INFO, "No matching JcaInboundHandler entry found for key [{0}]. A new one will be created instead.", key);
                return new JcaInboundHandler(activationObject);
            });
        } 
        return jcaInboundHandler;
    }

    public void removeJCAInboundHandler(ActivationObject activationObject) {
        String key = StoreUtils.getUniqueKey(activationObject);
        if (key != null) {
            JcaInboundHandler handler = inboundHandlerCache.remove(key);
            // Deactivate the handler that was removed from the cache
            if (handler != null){
                // A failure here is logged, not thrown; the entry is already gone from the cache
                // either way.
                try {
                    handler.deactivate();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception during deactivation of " + key, ex);
                }
            }
        }
    }
    
    /**
     * Each handler is tried on its own, so a failure is logged and the loop moves on; the iterator
     * is weakly consistent, so handlers added or removed during the walk may or may not be
     * visited.
     */
    public void quiesceAllEndpoints() {
        Iterator<JcaInboundHandler> iterator = inboundHandlerCache.values().iterator();
        while (iterator.hasNext() ){
            JcaInboundHandler handler = iterator.next();
            if (handler != null){
                try {
                    handler.deactivateAllEndpoints();
                    LOGGER.log(Level.INFO, "Quiesce completed for endpoint "+handler.toString());
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception during deactivation of " + handler.toString(), ex);
                }
            }
        }
    }
    
    public void unquiesceAllEndpoints() {
        Iterator<JcaInboundHandler> iterator = inboundHandlerCache.values().iterator();
        while (iterator.hasNext() ){
            JcaInboundHandler handler = iterator.next();
            if (handler != null){
                try {
                    handler.activateAllEndpoints();
                    LOGGER.log(Level.INFO, "UnQuiesce completed for endpoint "+handler.toString());
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception during activation of " + handler.toString(), ex);
                }
            }
        }
    }
    
    public boolean isQuiescableEndpointAvailable(){
        // True when at least one handler is cached, whether or not its endpoints are currently
        // quiesced.
        return inboundHandlerCache.size()>0;
    }
    
}
