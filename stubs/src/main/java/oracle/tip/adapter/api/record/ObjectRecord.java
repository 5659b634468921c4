/* Stand-in for the adapter framework's Java-object record (oracle.tip.adapter.api.record.ObjectRecord), written from
   this project's callers. */
package oracle.tip.adapter.api.record;

public interface ObjectRecord extends BaseRecord {

    ObjectRecordElement getObjectPayloadRecordElement();
}
