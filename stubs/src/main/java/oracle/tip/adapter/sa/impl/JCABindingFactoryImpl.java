/* Stand-in for the JCA binding factory (oracle.tip.adapter.sa.impl.JCABindingFactoryImpl), written from this
   project's callers. It reads the endpoint of a .jca adapter-config file (endpoint-activation or endpoint-interaction,
   its portType, operation and spec properties) and, from the .wsdl, whether the operation has an output
   (request/response) or not (one-way). The endpoints it makes act like a file-system adapter. */
package oracle.tip.adapter.sa.impl;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.tip.adapter.sa.api.JCABindingEndpointContext;
import oracle.tip.adapter.sa.api.JCABindingException;
import oracle.tip.adapter.sa.api.JCABindingFactory;
import oracle.tip.adapter.sa.api.JCABindingInterface;
import oracle.tip.adapter.sa.api.NormalizedMessage;
import oracle.tip.adapter.sa.impl.fw.ext.org.collaxa.thirdparty.apache.wsif.WSIFException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public class JCABindingFactoryImpl implements JCABindingFactory {

    private static final Logger LOGGER = Logger.getLogger(JCABindingFactoryImpl.class.getName());

    private final JCABindingInterfaceImpl bindingInterface;

    private JCABindingFactoryImpl(JCABindingInterfaceImpl bindingInterface) {
        this.bindingInterface = bindingInterface;
    }

    /** A factory for messages and contexts only (no interface). */
    public static JCABindingFactory newInstance() {
        return new JCABindingFactoryImpl(null);
    }

    /** A factory for the endpoint of the .jca file; the .wsdl (may be null: one-way) tells if the operation answers. */
    public static JCABindingFactory newInstance(String wsdlUri, String jcaUri) throws JCABindingException {
        try {
            Element root = newBuilder().parse(jcaUri).getDocumentElement();
            String specName = "activation-spec";
            Element endpoint = child(root, "endpoint-activation", null);
            if (endpoint == null) {
                specName = "interaction-spec";
                endpoint = child(root, "endpoint-interaction", null);
            }
            if (endpoint == null) {
                throw new IllegalArgumentException("no endpoint-activation or endpoint-interaction element");
            }
            String portType = endpoint.getAttribute("portType");
            String operation = endpoint.getAttribute("operation");
            Properties spec = new Properties();
            Element specElement = child(endpoint, specName, null);
            if (specElement != null) {
                for (Node n = specElement.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element && "property".equals(n.getLocalName())) {
                        spec.setProperty(((Element) n).getAttribute("name"), ((Element) n).getAttribute("value"));
                    }
                }
            }
            boolean synchronous = false;
            if (wsdlUri != null) {
                Element wsdlOperation = child(child(newBuilder().parse(wsdlUri).getDocumentElement(), "portType", portType),
                        "operation", operation);
                if (wsdlOperation == null) {
                    LOGGER.log(Level.WARNING, "Operation {0}/{1} not found in {2}; taken as one-way",
                            new Object[] {portType, operation, wsdlUri});
                }
                synchronous = child(wsdlOperation, "output", null) != null;
            }
            return new JCABindingFactoryImpl(new JCABindingInterfaceImpl(portType, operation, spec, synchronous));
        } catch (Exception e) {
            throw fail("Cannot read the JCA binding " + jcaUri + " (wsdl " + wsdlUri + ")", e);
        }
    }

    @Override
    public JCABindingInterface getJCABindingInterface() {
        return bindingInterface;
    }

    @Override
    public JCABindingEndpointContext createJCABindingEndpointContext() {
        return new JCABindingEndpointContext();
    }

    @Override
    public NormalizedMessage createNormalizedMessage() {
        return new NormalizedMessage();
    }

    /** Namespace-aware JAXP builder that refuses DOCTYPEs and does not print parse errors. */
    static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        return builder;
    }

    /** The failure shape callers unwrap: JCABindingException, caused by a WSIFException, caused by the real cause. */
    static JCABindingException fail(String message, Throwable cause) {
        return new JCABindingException(new WSIFException(message, cause));
    }

    /** First child element with the local name (and, if given, the name attribute); null when none or parent null. */
    private static Element child(Element parent, String localName, String nameAttribute) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())
                    && (nameAttribute == null || nameAttribute.equals(((Element) n).getAttribute("name")))) {
                return (Element) n;
            }
        }
        return null;
    }
}
