/*
 * Represents one stored activation and offers static helpers that find artifact files on disk. An
 * instance carries the id, group, endpoint name, direction and artifacts handed to the agent
 * store. Equality matches by id first and falls back to the endpoint name, always within one
 * direction. The helpers return an empty list for a missing directory and sorted paths otherwise,
 * so results come in the same order on every run.
 */
package oracle.cloud.cpi.agent.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An activation kept in the agent's file store.
 */
public class FileActivationObject implements ActivationObject {

    private final String activationId;
    private final String agentGroup;
    private final String endpointId;
    private final Direction direction;
    private final Artifacts artifacts;

    public FileActivationObject(String activationId, String agentGroup, String endpointId, Direction direction,
                                Artifacts artifacts) {
        this.activationId = activationId;
        this.agentGroup = agentGroup;
        this.endpointId = endpointId;
        this.direction = direction;
        this.artifacts = artifacts;
    }

    @Override
    public String getActivationId() {
        return activationId;
    }

    @Override
    public String getEndpointId() {
        return endpointId;
    }

    @Override
    public Direction getDirection() {
        return direction;
    }

    /**
     * Package-private, so FileAgentStore can read the artifacts and write them to disk.
     */
    Artifacts getArtifacts() {
        return artifacts;
    }

    /**
     * @return the .jca file of the directory, or null
     */
    public static Path findJCAFile(Path dir) throws IOException {
        // Looks only at files directly in the directory, not below it. With several .jca files,
        // the alphabetically first path wins.
        return listAllArtifacts(dir).stream().filter(FileActivationObject::isJca).findFirst().orElse(null);
    }

    /**
     * @return every .jca file below the directory
     */
    public static List<Path> listAllJcaArtifacts(Path root) throws IOException {
        if (!Files.isDirectory(root)) {
            return Collections.emptyList();
        }
        // Walks the whole tree, unlike listAllArtifacts. try-with-resources closes the directory
        // handles the stream holds.
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(FileActivationObject::isJca).sorted().collect(Collectors.toList());
        }
    }

    /**
     * @return the files of the directory
     */
    public static List<Path> listAllArtifacts(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static boolean isJca(Path file) {
        return Files.isRegularFile(file) && file.getFileName().toString().endsWith(".jca");
    }

    /**
     * Two objects are the same activation when their activation ids match or, lacking an id, their endpoint names
     * match, in the same direction.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ActivationObject)) {
            return false;
        }
        ActivationObject other = (ActivationObject) o;
        if (direction != other.getDirection()) {
            return false;
        }
        // When both sides have an id, the ids decide, and equal ids match even if the endpoint
        // names differ. Otherwise the endpoint names decide, and a null endpoint never matches, so
        // two distinct objects with neither id nor endpoint are unequal.
        if (activationId != null && other.getActivationId() != null) {
            return activationId.equals(other.getActivationId());
        }
        return endpointId != null && endpointId.equals(other.getEndpointId());
    }

    @Override
    public int hashCode() {
        // Equal objects can match by id or by endpoint name, so only the direction, which every
        // match shares, is hashed. All activations of one direction therefore land in the same
        // bucket.
        return direction == null ? 0 : direction.hashCode();
    }

    @Override
    public String toString() {
        return "Activation[id=" + activationId + ", group=" + agentGroup + ", endpoint=" + endpointId + ", direction="
            + direction + "]";
    }
}
