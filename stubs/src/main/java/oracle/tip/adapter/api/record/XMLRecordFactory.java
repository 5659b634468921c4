/* Stand-in for the adapter framework's record factory (oracle.tip.adapter.api.record.XMLRecordFactory), written from
   this project's callers. */
package oracle.tip.adapter.api.record;

public interface XMLRecordFactory {

    XMLRecord createXMLRecord();
}
