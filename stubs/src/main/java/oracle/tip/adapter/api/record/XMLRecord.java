/* Stand-in for the adapter framework's XML record (oracle.tip.adapter.api.record.XMLRecord), written from this
   project's callers. */
package oracle.tip.adapter.api.record;

public interface XMLRecord extends BaseRecord {

    RecordElement getPayloadRecordElement();

    void setPayloadRecordElement(RecordElement payload);

    /** Size of the original (native) message in bytes. */
    void setSize(long size);

    void setPrimaryKey(String primaryKey);
}
