/*
 * Keeps activation artifacts as directories under the agent data home and fetches them from the
 * remote artifacts endpoint. getArtifactsLocation maps an activation to its directory.
 * addActivation creates that directory and writes the artifacts into it, and deleteActivation
 * removes the whole tree. getActivation downloads the data for an id into a new object that is not
 * yet written to disk.
 */
package oracle.cloud.cpi.agent.store;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.ws.rs.core.MediaType;

import oracle.cloud.cpi.agent.transport.util.AgentJerseyClientWrapper;
import oracle.cloud.cpi.agent.util.CpiUtils;

/**
 * Agent store in the agent's data home: an inbound activation in {@code <activationId>!i}, an outbound one in
 * {@code <activationId>}, an activation known only by its endpoint in {@code <composite>/inbound/<endpoint>}
 * (or outbound).
 */
public class FileAgentStore extends AgentStore {

    private static final Logger LOGGER = Logger.getLogger(FileAgentStore.class.getName());

    public static AgentStore createAgentStore() {
        return new FileAgentStore();
    }

    public static Path getArtifactsLocation(ActivationObject activationObject) {
        Path dataHome = Paths.get(CpiUtils.getAgentDataHome());
        boolean inbound = activationObject.getDirection() == ActivationObject.Direction.INBOUND;
        if (activationObject.getActivationId() != null) {
            // Example: id A1 inbound resolves to <dataHome>/A1!i and outbound to <dataHome>/A1, so
            // the two directions of one id get separate directories.
            return dataHome.resolve(activationObject.getActivationId() + (inbound ? "!i" : ""));
        }
        // Pattern.quote is needed because split takes a regex, in which | means alternation.
        // Example: "Comp|Ep" outbound gives <dataHome>/Comp/outbound/Ep. A name without | fails at
        // names[1].
        String[] names = activationObject.getEndpointId().split(Pattern.quote("|"));
        return dataHome.resolve(names[0]).resolve(inbound ? "inbound" : "outbound").resolve(names[1]);
    }

    @Override
    public void addActivation(ActivationObject activationObject) throws Exception {
        Path dir = getArtifactsLocation(activationObject);
        Files.createDirectories(dir);
        // The cast means only FileActivationObject instances can be added; any other type throws
        // ClassCastException after the directory has already been created.
        Artifacts artifacts = ((FileActivationObject) activationObject).getArtifacts();
        if (artifacts != null) {
            artifacts.writeTo(dir);
        }
        LOGGER.log(Level.INFO, "Stored {0} in {1}", new Object[] {activationObject, dir});
    }

    @Override
    public ActivationObject getActivation(String activationId, String endpointId,
                                          ActivationObject.Direction direction) throws Exception {
        // A fresh client is built for each call and closed in finally, whether the download
        // succeeds or throws.
        AgentJerseyClientWrapper wrapper = CpiUtils.createClientWrapper(CpiUtils.getAgentAppIdCredentials());
        try {
            byte[] zip = wrapper.getClient().target(CpiUtils.getAgentArtifactsURI() + activationId)
                .request(MediaType.APPLICATION_OCTET_STREAM).get(byte[].class);
            return new FileActivationObject(activationId, null, endpointId, direction,
                                            createAgentArtifacts(activationId, zip));
        } finally {
            wrapper.close();
        }
    }

    @Override
    public void deleteActivation(ActivationObject activationObject) throws Exception {
        Path dir = getArtifactsLocation(activationObject);
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts every file before its parent directory, so each directory is
            // already empty when it is deleted.
            for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(file);
            }
        }
        LOGGER.log(Level.INFO, "Removed {0} from {1}", new Object[] {activationObject, dir});
    }
}
