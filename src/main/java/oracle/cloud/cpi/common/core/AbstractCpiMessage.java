package oracle.cloud.cpi.common.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.jms.Destination;

import oracle.cloud.cpi.agent.framework.CpiCommand;

/**
 * Base CPI message: a unique id, headers, data and a message type.
 * Messages travel as Java serialized bytes ({@link #serialize(CpiMessage)} / {@link #load(byte[])}); loading reads
 * only the classes that messages carry.
 */
public abstract class AbstractCpiMessage<T> implements CpiMessage<T> {

    private static final long serialVersionUID = -3021496237393187452L;

    /* What messages carry, by type: messages and commands, their enums and numbers, the reply destination of the
     * messaging service, the exceptions of failed calls; and by class: the strings, maps, lists and byte arrays of
     * their headers and payloads, and what an exception holds. */
    private static final List<Class<?>> CARRIED_TYPES = Arrays.<Class<?>>asList(CpiMessage.class, CpiCommand.class,
            Enum.class, Number.class, Destination.class, Throwable.class);
    /**
     * Matched exactly, so subclasses do not pass. The empty list is listed by its own class
     * because Collections.emptyList() is serialized as that class.
     */
    private static final List<Class<?>> CARRIED_CLASSES = Arrays.<Class<?>>asList(String.class, Boolean.class,
            HashMap.class, Hashtable.class, Properties.class, ArrayList.class, Collections.emptyList().getClass(),
            StackTraceElement.class);

    private String id = UUID.randomUUID().toString();
    private Map headers = new HashMap();
    private T data;
    private CpiMessageType messageType;

    /**
     * Reads a message written by {@link #serialize(CpiMessage)}.
     *
     * @param bytes serialized message
     * @return the message, or null when there are no bytes
     * @throws IOException when the bytes are not a serialized message, or hold a class that messages don't carry
     */
    public static CpiMessage load(byte[] bytes) throws IOException {
        // Null or empty bytes are not an error.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (ObjectInputStream in = new MessageInputStream(new ByteArrayInputStream(bytes))) {
            // An allowed object that is not a message, such as a bare String, fails this cast with
            // ClassCastException rather than IOException.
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
            // Unchecked, for example when a header or data value is not serializable.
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

    /**
     * Reads the classes that messages carry, each with its superclasses (read right after it).
     */
    private static final class MessageInputStream extends ObjectInputStream {

        /**
         * The class resolved just before, used to let through the superclasses of an allowed
         * class.
         */
        private Class<?> resolved;

        MessageInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            Class<?> type = super.resolveClass(desc);
            Class<?> element = type;
            // Arrays are judged by their element type, so byte[] passes as primitive and String[]
            // as String.
            while (element.isArray()) {
                element = element.getComponentType();
            }
            // Serialization resolves a class's serializable superclasses right after the class
            // itself, so a class that is not carried passes only as a supertype of the previous
            // class.
            if (!element.isPrimitive() && !isCarried(element) && (resolved == null || !type.isAssignableFrom(resolved))) {
                throw new InvalidClassException(desc.getName(), "Not carried by CPI messages");
            }
            // Set for every class, allowed or not, so each step up a superclass chain is checked
            // against the step below.
            resolved = type;
            return type;
        }

        private static boolean isCarried(Class<?> type) {
            for (Class<?> carried : CARRIED_TYPES) {
                if (carried.isAssignableFrom(type)) {
                    return true;
                }
            }
            return CARRIED_CLASSES.contains(type);
        }
    }
}
