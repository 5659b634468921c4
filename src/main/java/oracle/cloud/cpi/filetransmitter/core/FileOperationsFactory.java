/*
 * Each method returns a new object: a new factory, and from it a new FileOperations; neither keeps
 * any state.
 */
package oracle.cloud.cpi.filetransmitter.core;

/**
 * Creates {@link FileOperations}.
 */
public class FileOperationsFactory {

    public static FileOperationsFactory createFileOperationsFactory() {
        return new FileOperationsFactory();
    }

    public FileOperations createFileOperations() {
        return new FileOperations();
    }
}
