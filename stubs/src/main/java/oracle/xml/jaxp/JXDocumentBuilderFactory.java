/* Stand-in for the Oracle XDK JAXP factory (oracle.xml.jaxp.JXDocumentBuilderFactory), written from this project's
   callers: a Xerces DocumentBuilderFactory whose parsed documents are XMLDocuments, so elements are XMLElements.
   Like an XML-aware parser it starts namespace-aware; setNamespaceAware(false) still works. */
package oracle.xml.jaxp;

import oracle.xml.parser.v2.XMLDocument;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;

public class JXDocumentBuilderFactory extends DocumentBuilderFactoryImpl {

    public JXDocumentBuilderFactory() {
        setNamespaceAware(true);
        setAttribute("http://apache.org/xml/properties/dom/document-class-name", XMLDocument.class.getName());
        setAttribute("http://apache.org/xml/features/dom/defer-node-expansion", Boolean.FALSE);
    }
}
