/* Stand-in for the adapter SDK's plugin descriptor (oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig), written from this project's callers. */
package oracle.tip.tools.ide.adapters.cloud.api.plugin;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.cloud.connectivity.EndpointLocation;

/**
 * The content of a plugin jar's META-INF/cloud-adapter.xml, for example:
 * <pre>
 * &lt;cloud-adapter&gt;
 *   &lt;adapter-name&gt;Acme&lt;/adapter-name&gt;
 *   &lt;display-name&gt;${acme.name}&lt;/display-name&gt;
 *   &lt;on-premise&gt;true&lt;/on-premise&gt;
 *   &lt;adapter-factory-class&gt;com.acme.AcmeAdapterFactory&lt;/adapter-factory-class&gt;
 *   &lt;web-ui-provider-class&gt;com.acme.AcmeUIProvider&lt;/web-ui-provider-class&gt;
 *   &lt;supported-endpoints-location&gt;ON_PREMISE&lt;/supported-endpoints-location&gt;
 *   &lt;resource-bundle&gt;com.acme.Messages&lt;/resource-bundle&gt;
 * &lt;/cloud-adapter&gt;
 * </pre>
 * Every element is optional except adapter-name.
 */
@XmlRootElement(name = "cloud-adapter")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"adapterName", "displayName", "onPremise", "adapterFactoryClassName", "webUIProviderClass",
        "supportedEndpointsLocation", "resourceBundle"})
public class AdapterPluginConfig {

    @XmlElement(name = "adapter-name")
    private String adapterName;
    @XmlElement(name = "display-name")
    private String displayName;
    @XmlElement(name = "on-premise")
    private boolean onPremise;
    @XmlElement(name = "adapter-factory-class")
    private String adapterFactoryClassName;
    @XmlElement(name = "web-ui-provider-class")
    private String webUIProviderClass;
    @XmlElement(name = "supported-endpoints-location")
    private EndpointLocation supportedEndpointsLocation;
    @XmlElement(name = "resource-bundle")
    private String resourceBundle;

    public String getAdapterName() {
        return adapterName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isOnPremise() {
        return onPremise;
    }

    public void setOnPremise(boolean onPremise) {
        this.onPremise = onPremise;
    }

    public void setAdapterFactoryClassName(String adapterFactoryClassName) {
        this.adapterFactoryClassName = adapterFactoryClassName;
    }

    public void setWebUIProviderClass(String webUIProviderClass) {
        this.webUIProviderClass = webUIProviderClass;
    }

    public void setSupportedEndpointsLocation(EndpointLocation supportedEndpointsLocation) {
        this.supportedEndpointsLocation = supportedEndpointsLocation;
    }

    public String getResourceBundle() {
        return resourceBundle;
    }

    /** This config as a cloud-adapter.xml document. */
    public String toContentString() throws JAXBException {
        Marshaller marshaller = JAXBContext.newInstance(AdapterPluginConfig.class).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        StringWriter out = new StringWriter();
        marshaller.marshal(this, out);
        return out.toString();
    }

    @Override
    public String toString() {
        return "AdapterPluginConfig[" + adapterName + ", " + displayName + "]";
    }
}
