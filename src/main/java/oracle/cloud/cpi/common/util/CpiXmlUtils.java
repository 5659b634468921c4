/*
 * Converts between XML strings and DOM nodes. Parsing uses the XDK factory with namespaces on and
 * DOCTYPE declarations refused. Printing uses the platform's default identity transformer and
 * leaves out the XML declaration.
 */
package oracle.cloud.cpi.common.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xml.jaxp.JXDocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * XML string / DOM conversions. Documents are built with the XDK parser, so their elements are XMLElements.
 */
public final class CpiXmlUtils {

    private CpiXmlUtils() {
    }

    public static Document convertStringToDocument(String xml) throws Exception {
        DocumentBuilderFactory factory = new JXDocumentBuilderFactory();
        // Keeps namespace URIs and prefixes on the parsed nodes, which the default factory would
        // not do.
        factory.setNamespaceAware(true);
        // With this feature set, input that contains a DOCTYPE declaration is refused by the
        // parser.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static String convertDocumentToString(Node node) throws Exception {
        // An identity transformer copies the node as it is, without reformatting or indentation.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Leaves out the "<?xml ...?>" line, so printing a document element gives only its markup,
        // for example "<a>1</a>".
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        // Accepts any Node, so a single element can be printed as well as a whole document.
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }
}
