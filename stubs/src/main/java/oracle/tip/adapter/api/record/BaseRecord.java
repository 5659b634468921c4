/* Stand-in for the adapter framework's base record (oracle.tip.adapter.api.record.BaseRecord), written from this
   project's callers. Every record is a javax.resource.cci.Record. */
package oracle.tip.adapter.api.record;

import java.util.Map;

import javax.resource.cci.Record;

public interface BaseRecord extends Record {

    /** Header properties carried with the record (mutable). */
    Map<String, Object> getHeaderProperties();
}
