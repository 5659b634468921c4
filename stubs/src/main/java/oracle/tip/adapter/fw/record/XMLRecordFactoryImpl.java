/* Stand-in for the adapter framework's record factory (oracle.tip.adapter.fw.record.XMLRecordFactoryImpl), written
   from this project's callers: it makes empty XML records (javax.resource.cci.Record instances). */
package oracle.tip.adapter.fw.record;

import oracle.tip.adapter.api.record.RecordElement;
import oracle.tip.adapter.api.record.XMLRecord;
import oracle.tip.adapter.api.record.XMLRecordFactory;

public class XMLRecordFactoryImpl implements XMLRecordFactory {

    @Override
    public XMLRecord createXMLRecord() {
        return new XMLRecordImpl();
    }

    private static final class XMLRecordImpl extends BaseRecordImpl implements XMLRecord {

        private static final long serialVersionUID = 1L;

        private RecordElement payload;
        private long size;
        private String primaryKey;

        @Override
        public RecordElement getPayloadRecordElement() {
            return payload;
        }

        @Override
        public void setPayloadRecordElement(RecordElement payload) {
            this.payload = payload;
        }

        @Override
        public void setSize(long size) {
            this.size = size;
        }

        @Override
        public void setPrimaryKey(String primaryKey) {
            this.primaryKey = primaryKey;
        }

        @Override
        public String toString() {
            return "XMLRecord[primaryKey=" + primaryKey + ", size=" + size + "]";
        }
    }
}
