/*
 * Mutable bag of named values handed to the activation service, which reads entries such as
 * COMPOSITE_NAME by name.
 */
package oracle.cloud.cpi.agent.services.activation;

import java.util.HashMap;
import java.util.Map;

public class AgentActivationContext {
    
    public AgentActivationContext() {
    }
    
    private Map<String,Object> context = new HashMap<String, Object>();
    
    public void setContext(Map<String, Object> context) {
        this.context = context;
    }

    public Map<String, Object> getContext() {
        return context;
    }
    
    public Object getContextObject(String propertyName)
    {
        // A missing name and a null map, possible after setContext(null), both return null.
        return context!=null?context.get(propertyName):null;
    }
    
    public void setContextObject(String propertyName,Object object)
    {
        // Recreating the map here lets writes after setContext(null) still succeed.
        if(context==null)
        {
         context = new HashMap<String, Object>();   
        }
        context.put(propertyName, object);
    }
}
