/*
 * Reads everything at a URL into a byte array, 8192 bytes at a time, and closes the stream even
 * when reading fails.
 */
package oracle.cloud.cpi.filetransmitter.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads artifact files.
 */
public class FileOperations {

    public byte[] read(URL location) throws IOException {
        try (InputStream in = location.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // A read can return fewer bytes than the buffer holds, so only n bytes are copied; -1
            // marks the end of the stream.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
