package oracle.cloud.cpi.agent.monitor.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * It contains Custom fields to be sent in monitoring message.
 * 
 * 
 */
public class AgentCustomProperties implements Serializable {

    private static final long serialVersionUID = -2187874030079325797L;

    // Custom properties read from Custom fields of cpi agent configuration .properties file
    private Map<String, String> customPropertiesMap;

    /**
     * Returns the Custom Properties map
     * 
     * @return the Custom Properties map
     */
    public Map<String, String> getCustomPropertiesMap() {

        // Created lazily, so this getter never returns null, even before a map is set or after
        // null is passed to the setter.
        if (null == customPropertiesMap) {
            customPropertiesMap = new HashMap<String, String>();
        }

        return customPropertiesMap;
    }

    /**
     * Sets a custom Properties map
     * 
     * @param customProperties
     *            custom Properties map
     */
    public void setCustomPropertiesMap(Map<String, String> customProperties) {
        // The given map is kept by reference, so later changes made by the caller show through.
        this.customPropertiesMap = customProperties;
    }
}
