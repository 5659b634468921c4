/*
 * Returns a new factory and, from it, a new FileTransmitter bound to the given channel;
 * FileTransmitter's constructor can't be called from outside this package.
 */
package oracle.cloud.cpi.filetransmitter.core;

/**
 * Creates {@link FileTransmitter}s.
 */
public class FileTransmitterFactory {

    public static FileTransmitterFactory createFileTransmitterFactory() {
        return new FileTransmitterFactory();
    }

    public FileTransmitter createFileTransmitter(FileTransmitterOmcsChannel channel) {
        return new FileTransmitter(channel);
    }
}
