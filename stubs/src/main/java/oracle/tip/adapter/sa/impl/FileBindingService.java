/* Inbound endpoint of the file-adapter stand-in for the JCA binding (oracle.tip.adapter.sa.impl): once activated it
   polls the PhysicalDirectory setting (created if missing) every PollingFrequency seconds (default 1; the system
   property jca.stub.pollMillis overrides it) on a daemon thread. Each regular file (by name; sub-directories and names
   starting with "." skipped) goes to the listener as a NormalizedMessage: XML content as DOM, anything else as native
   bytes; properties jca.file.FileName and jca.file.Directory. One-way operations use post(); request/response ones use
   request() and the reply payload is written to <dir>/reply/<file name>. A delivered file is deleted; a file whose
   delivery failed stays and is tried again on the next poll. */
package oracle.tip.adapter.sa.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.tip.adapter.sa.api.JCABindingException;
import oracle.tip.adapter.sa.api.JCABindingListener;
import oracle.tip.adapter.sa.api.JCABindingService;
import oracle.tip.adapter.sa.api.NormalizedMessage;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

final class FileBindingService implements JCABindingService {

    static final String FILE_NAME = "jca.file.FileName";
    static final String DIRECTORY = "jca.file.Directory";

    private static final Logger LOGGER = Logger.getLogger(FileBindingService.class.getName());

    private final String name;
    private final Properties settings;
    private final boolean synchronous;
    private volatile JCABindingListener listener;
    private volatile Path directory;
    private volatile boolean active;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> polling;
    private boolean closed;

    FileBindingService(String name, Properties settings, boolean synchronous) {
        this.name = name;
        this.settings = settings;
        this.synchronous = synchronous;
    }

    @Override
    public void registerServiceListenerWithRejectionHandler(JCABindingListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void create() throws JCABindingException {
        if (closed) {
            throw JCABindingFactoryImpl.fail(name + ": the service is closed", null);
        }
        if (directory != null) {
            return;
        }
        String dir = settings.getProperty("PhysicalDirectory");
        if (dir == null || dir.trim().isEmpty()) {
            throw JCABindingFactoryImpl.fail(name + ": the endpoint has no PhysicalDirectory property", null);
        }
        try {
            directory = Files.createDirectories(Paths.get(dir.trim()));
        } catch (Exception e) {
            throw JCABindingFactoryImpl.fail(name + ": cannot create the directory " + dir, e);
        }
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "jca-file-poller " + name);
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public synchronized void activate() throws JCABindingException {
        create();
        if (listener == null) {
            throw JCABindingFactoryImpl.fail(name + ": no listener registered", null);
        }
        if (polling == null) {
            long millis = pollMillis();
            active = true;
            polling = executor.scheduleWithFixedDelay(this::poll, 0, millis, TimeUnit.MILLISECONDS);
            LOGGER.log(Level.INFO, "{0}: polling {1} every {2} ms", new Object[] {name, directory, millis});
        }
    }

    @Override
    public synchronized void deactivate() {
        active = false;
        if (polling != null) {
            polling.cancel(false);
            polling = null;
            LOGGER.log(Level.INFO, "{0}: polling stopped", name);
        }
    }

    @Override
    public synchronized void close() {
        deactivate();
        closed = true;
        if (executor != null) {
            executor.shutdown();
        }
    }

    private long pollMillis() {
        Long override = Long.getLong("jca.stub.pollMillis");
        if (override != null && override > 0) {
            return override;
        }
        try {
            double seconds = Double.parseDouble(settings.getProperty("PollingFrequency", "1").trim());
            return seconds > 0 ? Math.max(1L, (long) (seconds * 1000)) : 1000L;
        } catch (NumberFormatException e) {
            return 1000L;
        }
    }

    private void poll() {
        List<Path> files;
        try (Stream<Path> s = Files.list(directory)) {
            files = s.filter(Files::isRegularFile)
                    .filter(p -> !p.getFileName().toString().startsWith("."))
                    .sorted().collect(Collectors.toList());
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, name + ": cannot list " + directory, e);
            return;
        }
        for (Path file : files) {
            if (!active) {
                return;
            }
            deliver(file);
        }
    }

    private void deliver(Path file) {
        try {
            byte[] content = Files.readAllBytes(file);
            NormalizedMessage message = new NormalizedMessage();
            Element xml = parseXml(content);
            if (xml != null) {
                message.setPayload(xml);
            } else {
                message.setNativePayload(new ByteArrayInputStream(content));
            }
            message.getProperties().put(FILE_NAME, file.getFileName().toString());
            message.getProperties().put(DIRECTORY, directory.toString());
            if (synchronous) {
                NormalizedMessage reply = listener.request(message);
                if (reply == null || (!reply.isDOM() && !reply.isNative())) {
                    LOGGER.log(Level.WARNING, "{0}: the reply to {1} has no payload; nothing written", new Object[] {name, file});
                } else {
                    Path replyDir = Files.createDirectories(directory.resolve("reply"));
                    Files.write(replyDir.resolve(file.getFileName()), FileBindingReference.toBytes(reply));
                }
            } else {
                listener.post(message);
            }
            Files.deleteIfExists(file);
            LOGGER.log(Level.FINE, "{0}: delivered {1}", new Object[] {name, file});
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, name + ": delivery of " + file + " failed; the file stays and is retried on the next poll", e);
        }
    }

    /** The document element when the content is well-formed XML, else null. */
    private static Element parseXml(byte[] content) throws Exception {
        int i = 0;
        if (content.length >= 3 && (content[0] & 0xff) == 0xef && (content[1] & 0xff) == 0xbb && (content[2] & 0xff) == 0xbf) {
            i = 3;
        }
        while (i < content.length && Character.isWhitespace(content[i])) {
            i++;
        }
        if (i >= content.length || content[i] != '<') {
            return null;
        }
        try {
            return JCABindingFactoryImpl.newBuilder().parse(new ByteArrayInputStream(content)).getDocumentElement();
        } catch (SAXException e) {
            return null;
        }
    }
}
