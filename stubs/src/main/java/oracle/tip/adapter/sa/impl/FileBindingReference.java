/* Outbound endpoint of the file-adapter stand-in for the JCA binding (oracle.tip.adapter.sa.impl): each message
   payload (DOM element or native bytes) is written to a new file in the PhysicalDirectory setting (created if
   missing), named by FileNamingConvention with %SEQ% replaced by a unique increasing number (default
   <operation>_%SEQ%.xml, the number starting at the current time in milliseconds). request() answers a message with
   the same payload and the written path under jca.file.FileName. Failures are JCABindingExceptions caused by a
   WSIFException that carries the real cause. */
package oracle.tip.adapter.sa.impl;

import java.io.ByteArrayOutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.tip.adapter.sa.api.JCABindingException;
import oracle.tip.adapter.sa.api.JCABindingReference;
import oracle.tip.adapter.sa.api.NormalizedMessage;

final class FileBindingReference implements JCABindingReference {

    private static final Logger LOGGER = Logger.getLogger(FileBindingReference.class.getName());
    private static final AtomicLong SEQ = new AtomicLong();
    private static final String SEQ_TOKEN = "%SEQ%";

    private final String operation;
    private final Properties settings;
    private volatile boolean closed;

    FileBindingReference(String operation, Properties settings) {
        this.operation = operation;
        this.settings = settings;
    }

    @Override
    public NormalizedMessage request(NormalizedMessage message) throws JCABindingException {
        Path written = write(message);
        NormalizedMessage answer = new NormalizedMessage();
        if (message.isDOM()) {
            answer.setPayload(message.getPayload());
        } else {
            answer.setNativePayload(message.getNativePayload());
        }
        answer.getProperties().put(FileBindingService.FILE_NAME, written.toString());
        answer.getProperties().put(FileBindingService.DIRECTORY, written.getParent().toString());
        return answer;
    }

    @Override
    public void post(NormalizedMessage message) throws JCABindingException {
        write(message);
    }

    @Override
    public void close() {
        closed = true;
    }

    private Path write(NormalizedMessage message) throws JCABindingException {
        if (closed) {
            throw JCABindingFactoryImpl.fail(operation + ": the reference is closed", null);
        }
        if (message == null || (!message.isDOM() && !message.isNative())) {
            throw JCABindingFactoryImpl.fail(operation + ": the message has no payload", null);
        }
        String dir = settings.getProperty("PhysicalDirectory");
        if (dir == null || dir.trim().isEmpty()) {
            throw JCABindingFactoryImpl.fail(operation + ": the interaction has no PhysicalDirectory property", null);
        }
        String naming = settings.getProperty("FileNamingConvention", operation + "_" + SEQ_TOKEN + ".xml");
        try {
            byte[] content = toBytes(message);
            Path directory = Files.createDirectories(Paths.get(dir.trim()));
            OpenOption[] options = naming.contains(SEQ_TOKEN)
                    ? new OpenOption[] {StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE}
                    : new OpenOption[0];
            while (true) {
                long seq = SEQ.updateAndGet(v -> Math.max(v + 1, System.currentTimeMillis()));
                Path target = directory.resolve(naming.replace(SEQ_TOKEN, String.valueOf(seq)));
                try {
                    Files.write(target, content, options);
                    LOGGER.log(Level.FINE, "{0}: wrote {1}", new Object[] {operation, target});
                    return target;
                } catch (FileAlreadyExistsException e) {
                    // left by an earlier run: take the next number
                }
            }
        } catch (Exception e) {
            throw JCABindingFactoryImpl.fail(operation + ": cannot write to " + dir, e);
        }
    }

    /** The payload as bytes: the serialized element, or the native bytes. */
    static byte[] toBytes(NormalizedMessage message) throws TransformerException {
        if (message.isNative()) {
            return message.getNativePayloadAsByteArray();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(message.getPayload()), new StreamResult(out));
        return out.toByteArray();
    }
}
