/* Stand-in for the Oracle XDK DOM element (oracle.xml.parser.v2.XMLElement), written from this project's callers:
   they only cast the root of a parsed document to it, so it is a plain Xerces DOM element. */
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;

public class XMLElement extends ElementNSImpl {

    private static final long serialVersionUID = 1L;

    /** Namespace-aware element, names checked (DOM createElementNS). */
    XMLElement(CoreDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    /** Namespace-aware element built by the parser, names already checked. */
    XMLElement(CoreDocumentImpl owner, String namespaceURI, String qualifiedName, String localName) {
        super(owner, namespaceURI, qualifiedName, localName);
    }

    /** DOM level 1 element (no namespace, no local name). */
    XMLElement(CoreDocumentImpl owner, String name) {
        super(owner, name);
    }
}
