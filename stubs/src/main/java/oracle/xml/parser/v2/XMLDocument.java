/* Stand-in for the Oracle XDK DOM document (oracle.xml.parser.v2.XMLDocument): a Xerces DOM document whose elements
   are XMLElements. The parser of JXDocumentBuilderFactory builds documents of this class. */
package oracle.xml.parser.v2;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class XMLDocument extends DocumentImpl {

    private static final long serialVersionUID = 1L;

    @Override
    public Element createElement(String tagName) throws DOMException {
        if (errorChecking && !isXMLName(tagName, "1.1".equals(getXmlVersion()))) {
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "Invalid element name: " + tagName);
        }
        return new XMLElement(this, tagName);
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
        return new XMLElement(this, namespaceURI, qualifiedName);
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName, String localName) throws DOMException {
        return new XMLElement(this, namespaceURI, qualifiedName, localName);
    }
}
