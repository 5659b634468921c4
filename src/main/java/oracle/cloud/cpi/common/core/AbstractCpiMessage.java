package oracle.cloud.cpi.common.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base CPI message: a unique id, headers, data and a message type.
 * Messages travel as Java serialized bytes ({@link #serialize(CpiMessage)} / {@link #load(byte[])}).
 */
public abstract class AbstractCpiMessage<T> implements CpiMessage<T> {

    private static final long serialVersionUID = -3021496237393187452L;

    private String id = UUID.randomUUID().toString();
    private Map headers = new HashMap();
    private T data;
    private CpiMessageType messageType;

    /**
     * Reads a message written by {@link #serialize(CpiMessage)}.
     *
     * @param bytes serialized message
     * @return the message, or null when there are no bytes
     * @throws IOException when the bytes are not a serialized message
     */
    public static CpiMessage load(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (CpiMessage) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes a message with Java serialization.
     *
     * @param message the message
     * @return serialized bytes
     */
    public static byte[] serialize(CpiMessage message) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    @Override
    public String getId() {
        return id;
    }

    protected void setId(String id) {
        this.id = id;
    }

    @Override
    public Map getHeaders() {
        return headers;
    }

    @Override
    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public void setData(T data) {
        this.data = data;
    }

    @Override
    public CpiMessageType getMessageType() {
        return messageType;
    }

    @Override
    public void setMessageType(CpiMessageType messageType) {
        this.messageType = messageType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
