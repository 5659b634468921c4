/* Stand-in for the adapter framework's native (bytes) record (oracle.tip.adapter.api.record.NativeRecord), written
   from this project's callers. */
package oracle.tip.adapter.api.record;

public interface NativeRecord extends BaseRecord {

    NativeRecordElement getNativePayloadRecordElement();

    void setNativePayloadRecordElement(NativeRecordElement payload);
}
