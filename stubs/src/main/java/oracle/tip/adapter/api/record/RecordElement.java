/* Stand-in for the XML payload element of a record (oracle.tip.adapter.api.record.RecordElement), written from this
   project's callers. */
package oracle.tip.adapter.api.record;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Element;

public interface RecordElement {

    void setData(DOMSource data);

    /** The payload as an element (the document element when the source is a document); null when unset. */
    Element getDataAsDOMElement();
}
