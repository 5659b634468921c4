/* Stand-in for the adapter framework's XML payload element (oracle.tip.adapter.fw.record.RecordElementImpl), written
   from this project's callers. */
package oracle.tip.adapter.fw.record;

import javax.xml.transform.dom.DOMSource;

import oracle.tip.adapter.api.record.RecordElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RecordElementImpl implements RecordElement {

    private Element data;

    /** Keeps the source's element (or the document element of a document source). */
    @Override
    public void setData(DOMSource source) {
        Node node = source == null ? null : source.getNode();
        if (node instanceof Document) {
            data = ((Document) node).getDocumentElement();
        } else if (node == null || node instanceof Element) {
            data = (Element) node;
        } else {
            throw new IllegalArgumentException("DOM source must hold an element or a document, not " + node.getClass().getName());
        }
    }

    @Override
    public Element getDataAsDOMElement() {
        return data;
    }
}
