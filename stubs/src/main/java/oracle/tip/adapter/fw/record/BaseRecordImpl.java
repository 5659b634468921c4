/* Common part of the record stand-ins (oracle.tip.adapter.fw.record): the javax.resource.cci.Record members and the
   header properties. */
package oracle.tip.adapter.fw.record;

import java.util.HashMap;
import java.util.Map;

import oracle.tip.adapter.api.record.BaseRecord;

abstract class BaseRecordImpl implements BaseRecord {

    private static final long serialVersionUID = 1L;

    private String recordName;
    private String recordShortDescription;
    private HashMap<String, Object> headerProperties = new HashMap<String, Object>();

    @Override
    public String getRecordName() {
        return recordName;
    }

    @Override
    public void setRecordName(String name) {
        this.recordName = name;
    }

    @Override
    public String getRecordShortDescription() {
        return recordShortDescription;
    }

    @Override
    public void setRecordShortDescription(String description) {
        this.recordShortDescription = description;
    }

    @Override
    public Map<String, Object> getHeaderProperties() {
        return headerProperties;
    }

    /** Shallow copy with its own header map. */
    @SuppressWarnings("unchecked")
    @Override
    public Object clone() throws CloneNotSupportedException {
        BaseRecordImpl copy = (BaseRecordImpl) super.clone();
        copy.headerProperties = (HashMap<String, Object>) headerProperties.clone();
        return copy;
    }
}
