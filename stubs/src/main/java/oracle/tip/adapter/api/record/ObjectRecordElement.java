/* Stand-in for the payload element of an ObjectRecord in the adapter framework (oracle.tip.adapter.api.record),
   written from this project's callers. */
package oracle.tip.adapter.api.record;

public interface ObjectRecordElement {

    Object getObjectPayload();
}
