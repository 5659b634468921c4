/* Stand-in for the native payload element of a record (oracle.tip.adapter.api.record.NativeRecordElement), written
   from this project's callers. The content is held as bytes; the stream setter reads the stream fully. */
package oracle.tip.adapter.api.record;

import java.io.InputStream;

public interface NativeRecordElement {

    byte[] getBytes();

    void setBytes(byte[] bytes);

    void setInputStream(InputStream in);

    /** A fresh stream over the content; null when unset. */
    InputStream getInputStream();
}
