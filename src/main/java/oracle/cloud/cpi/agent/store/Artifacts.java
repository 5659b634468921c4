package oracle.cloud.cpi.agent.store;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;

/**
 * The artifacts of an activation: either a zip of the endpoint's files (jca, wsdl, schemas), or one such file,
 * which is named after its document (attribute name, else the last part of its target namespace): {@code .jca} for an
 * adapter-config, {@code .wsdl} for a WSDL definition and {@code .xsd} for a schema.
 */
public class Artifacts {

    private final byte[] data;

    /**
     * data must not be null, because isZip reads its length.
     */
    Artifacts(byte[] data) {
        this.data = data;
    }

    /**
     * Writes the artifacts into the directory.
     */
    void writeTo(Path dir) throws Exception {
        if (isZip()) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    Path file = dir.resolve(entry.getName()).normalize();
                    // Entries whose names lead out of dir, such as "../x" or an absolute path, end
                    // the write here. Entries already written stay on disk.
                    if (!file.startsWith(dir.normalize())) {
                        throw new IOException("Artifact outside of its folder: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(file);
                    } else {
                        Files.createDirectories(file.getParent());
                        // Copies only the current entry, because the zip stream reports end of
                        // stream at the end of each entry.
                        Files.copy(zip, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } else {
            // The name comes from the document's own attributes, so it gets the same folder check
            // as zip entries.
            Path file = dir.resolve(getFileName()).normalize();
            if (!file.startsWith(dir.normalize())) {
                throw new IOException("Artifact outside of its folder: " + file);
            }
            Files.write(file, data);
        }
    }

    private boolean isZip() {
        // Matches the zip local file header "PK\3\4". Anything else, including a zip with no
        // entries, is read as an XML document.
        return data.length > 3 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4;
    }

    private String getFileName() throws Exception {
        Element root = StoreUtils.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
        String name = root.getAttribute("name");
        if (name.isEmpty()) {
            String namespace = root.getAttribute("targetNamespace");
            name = namespace.isEmpty() ? "artifact" : namespace.substring(namespace.lastIndexOf('/') + 1);
        }
        // Only the local name is matched, so the element's namespace and prefix are not checked.
        switch (root.getLocalName()) {
        case "adapter-config":
            return name + ".jca";
        case "definitions":
            return name + ".wsdl";
        case "schema":
            return name + ".xsd";
        default:
            throw new IOException("Unknown activation artifact " + root.getLocalName());
        }
    }
}
