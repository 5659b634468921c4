/*
 * Returns a new factory and, from it, a new channel that only keeps a messaging service URI built
 * from the address, user and password; each send on that channel opens and closes its own
 * connection.
 */
package oracle.cloud.cpi.filetransmitter.core;

/**
 * Creates {@link FileTransmitterOmcsChannel}s.
 */
public class FileTransmitterOmcsChannelFactory {

    public static FileTransmitterOmcsChannelFactory createFileTransmitterOmcsChannelFactory() {
        return new FileTransmitterOmcsChannelFactory();
    }

    public FileTransmitterOmcsChannel createFileTransmitterOmcsChannel(String uri, String user, String password) {
        return new FileTransmitterOmcsChannel(uri, user, password);
    }
}
