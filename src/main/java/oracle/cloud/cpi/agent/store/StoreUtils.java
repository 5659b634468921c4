/*
 * Supplies the key and naming conventions used for activations, and rewrites stored .jca artifacts
 * so they reference the WSDL saved with them. Artifact lookup goes through
 * FileAgentStore.getArtifactsLocation and FileActivationObject.listAllArtifacts, so it sees only
 * files directly in the activation's directory.
 */
package oracle.cloud.cpi.agent.store;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Helpers of the agent store.
 */
public final class StoreUtils {

    private static final Logger LOGGER = Logger.getLogger(StoreUtils.class.getName());

    private StoreUtils() {
    }

    /**
     * @return "composite|endpoint"
     */
    public static String getFullEndpointName(String compositeName, String endpointName) {
        return compositeName + "|" + endpointName;
    }

    /**
     * @return the key of an activation: its activation id, else its full endpoint name
     */
    public static String getUniqueKey(ActivationObject activationObject) {
        // Uses the id first and the endpoint name second, the same precedence
        // FileActivationObject.equals applies.
        return activationObject.getActivationId() != null ? activationObject.getActivationId()
            : activationObject.getEndpointId();
    }

    /**
     * Points the stored .jca files at the WSDL stored beside them (attribute wsdlLocation).
     */
    public static void localizeJCAArtifacts(ActivationObject activationObject) throws Exception {
        List<Path> artifacts = FileActivationObject.listAllArtifacts(FileAgentStore.getArtifactsLocation(activationObject));
        // The listing is sorted, so with several WSDL files the alphabetically first one is used.
        // With none, nothing is changed.
        Path wsdl = artifacts.stream().filter(p -> p.toString().endsWith(".wsdl")).findFirst().orElse(null);
        if (wsdl == null) {
            return;
        }
        for (Path jca : artifacts) {
            if (!jca.toString().endsWith(".jca")) {
                continue;
            }
            Document doc = newDocumentBuilder().parse(jca.toFile());
            // Only the file name is written, a relative reference that resolves next to the .jca
            // file itself.
            String location = wsdl.getFileName().toString();
            // Files that already point at this WSDL are not rewritten, so repeated runs leave them
            // untouched.
            if (!location.equals(doc.getDocumentElement().getAttribute("wsdlLocation"))) {
                doc.getDocumentElement().setAttribute("wsdlLocation", location);
                try (OutputStream out = Files.newOutputStream(jca)) {
                    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
                }
                LOGGER.log(Level.INFO, "Localized {0} to use {1}", new Object[] {jca, location});
            }
        }
    }

    /**
     * @return a namespace-aware parser of stored artifacts that refuses DOCTYPE declarations
     */
    static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // This Xerces feature makes any document with a DOCTYPE fail to parse, which also rules
        // out external entities in the stored artifacts.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }
}
