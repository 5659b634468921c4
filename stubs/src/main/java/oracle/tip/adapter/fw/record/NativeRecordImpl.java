/* Stand-in for the adapter framework's native record (oracle.tip.adapter.fw.record.NativeRecordImpl), written from
   this project's callers. */
package oracle.tip.adapter.fw.record;

import oracle.tip.adapter.api.record.NativeRecord;
import oracle.tip.adapter.api.record.NativeRecordElement;

public class NativeRecordImpl extends BaseRecordImpl implements NativeRecord {

    private static final long serialVersionUID = 1L;

    private NativeRecordElement payload;

    @Override
    public NativeRecordElement getNativePayloadRecordElement() {
        return payload;
    }

    @Override
    public void setNativePayloadRecordElement(NativeRecordElement payload) {
        this.payload = payload;
    }
}
