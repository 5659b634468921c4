/* Stand-in for the adapter-config document of a .jca file (oracle.integration.platform.blocks.adapter.fw.metadata
   .AdapterConfigDocument), written from this project's callers: Factory.parse(URL) reads the plain adapter-config XML
   with the JDK DOM parser (namespace-aware, DOCTYPE refused). */
package oracle.integration.platform.blocks.adapter.fw.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AdapterConfigDocument {

    private final AdapterConfigType adapterConfig;

    private AdapterConfigDocument(AdapterConfigType adapterConfig) {
        this.adapterConfig = adapterConfig;
    }

    public AdapterConfigType getAdapterConfig() {
        return adapterConfig;
    }

    public static final class Factory {

        private Factory() {
        }

        public static AdapterConfigDocument parse(URL url) throws IOException, SAXException {
            Element root;
            try (InputStream in = url.openStream()) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = dbf.newDocumentBuilder();
                builder.setErrorHandler(new DefaultHandler());
                root = builder.parse(in, url.toString()).getDocumentElement();
            } catch (ParserConfigurationException e) {
                throw new IOException(e);
            }
            if (!"adapter-config".equals(root.getLocalName())) {
                throw new SAXException(url + " is not an adapter-config document (root element " + root.getNodeName() + ")");
            }
            ConnectionFactoryType cf = null;
            NodeList cfs = root.getElementsByTagNameNS("*", "connection-factory");
            if (cfs.getLength() > 0) {
                cf = new ConnectionFactoryType(((Element) cfs.item(0)).getAttribute("location"));
            }
            return new AdapterConfigDocument(new AdapterConfigType(root.getAttribute("adapter"), cf));
        }
    }
}
