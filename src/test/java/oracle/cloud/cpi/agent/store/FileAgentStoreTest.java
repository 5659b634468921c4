/*
 * Points the agent home at a temporary folder and exercises FileAgentStore. It checks where the
 * artifacts of an activation go, how named artifacts are stored, localized and deleted, and that
 * zipped artifacts are unpacked, including under a home path that ends in a dot. It also checks
 * when activation objects built from different subsets of fields count as equal, and how
 * ActivationRegistry treats such equal objects.
 */
package oracle.cloud.cpi.agent.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.cloud.cpi.agent.ActivationRegistry;
import oracle.cloud.cpi.agent.store.ActivationObject.Direction;
import oracle.cloud.cpi.agent.util.CpiUtils;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileAgentStoreTest {

    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    /**
     * The adapter-config is named ReadFile but its wsdlLocation points at x.wsdl, so localizing
     * has to rewrite that reference.
     */
    private static final byte[] JCA = ("<adapter-config name=\"ReadFile\" adapter=\"file\" wsdlLocation=\"x.wsdl\" "
        + "xmlns=\"http://platform.integration.oracle/blocks/adapter/fw/metadata\"/>").getBytes(StandardCharsets.UTF_8);
    private static final byte[] WSDL = "<definitions name=\"ReadFile\" xmlns=\"http://schemas.xmlsoap.org/wsdl/\"/>"
        .getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void setAgentHome() {
        System.setProperty("cloud.cpi.agent.home", HOME.getRoot().getPath());
    }

    @Test
    public void locationFollowsIdDirectionOrEndpoint() {
        Path data = Paths.get(CpiUtils.getAgentDataHome());
        // With an ID the folder is the ID, with !i appended for inbound, so 42 inbound gives 42!i
        // and 42 outbound gives 42. Without an ID, the endpoint c|e is split into c/inbound/e.
        assertEquals(data.resolve("42!i"),
                     FileAgentStore.getArtifactsLocation(new FileActivationObject("42", "G", "c|e", Direction.INBOUND, null)));
        assertEquals(data.resolve("42"),
                     FileAgentStore.getArtifactsLocation(new FileActivationObject("42", null, null, Direction.OUTBOUND, null)));
        assertEquals(data.resolve("c").resolve("inbound").resolve("e"),
                     FileAgentStore.getArtifactsLocation(new FileActivationObject(null, null, "c|e", Direction.INBOUND, null)));
    }

    @Test
    public void storesNamedArtifactsLocalizesAndDeletes() throws Exception {
        AgentStore store = FileAgentStore.createAgentStore();
        // Two activations with the same ID 7 and direction each carry one artifact, so the JCA and
        // the WSDL end up in one folder.
        ActivationObject jca = new FileActivationObject("7", "G", "c|e", Direction.INBOUND,
                                                        AgentStore.createAgentArtifacts("7", JCA));
        store.addActivation(jca);
        store.addActivation(new FileActivationObject("7", "G", "c|e", Direction.INBOUND,
                                                     AgentStore.createAgentArtifacts("7", WSDL)));
        // Localizing names the files after the adapter-config name ReadFile and changes
        // wsdlLocation from x.wsdl to ReadFile.wsdl.
        StoreUtils.localizeJCAArtifacts(jca);

        Path dir = FileAgentStore.getArtifactsLocation(jca);
        Path jcaFile = FileActivationObject.findJCAFile(dir);
        assertEquals(dir.resolve("ReadFile.jca"), jcaFile);
        assertTrue(Files.exists(dir.resolve("ReadFile.wsdl")));
        assertTrue(new String(Files.readAllBytes(jcaFile), StandardCharsets.UTF_8).contains("wsdlLocation=\"ReadFile.wsdl\""));
        // listAllJcaArtifacts searches the whole data home and finds the localized file.
        assertTrue(FileActivationObject.listAllJcaArtifacts(Paths.get(CpiUtils.getAgentDataHome())).contains(jcaFile));

        // An object with only the ID and direction is enough to delete the whole folder.
        store.deleteActivation(new FileActivationObject("7", null, null, Direction.INBOUND, null));
        assertFalse(Files.exists(dir));
    }

    @Test
    public void zipArtifactsAreUnpacked() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("Write.jca"));
            zip.write(JCA);
            zip.putNextEntry(new ZipEntry("Write.wsdl"));
            zip.write(WSDL);
        }
        ActivationObject outbound = new FileActivationObject("8", null, null, Direction.OUTBOUND,
                                                             AgentStore.createAgentArtifacts("8", bytes.toByteArray()));
        FileAgentStore.createAgentStore().addActivation(outbound);
        // Each of the two zip entries becomes a file in the activation's folder.
        assertEquals(2, FileActivationObject.listAllArtifacts(FileAgentStore.getArtifactsLocation(outbound)).size());

        // A home path ending in a dot element must still unpack to two files. The finally block
        // restores the plain home so later tests are not affected.
        System.setProperty("cloud.cpi.agent.home", HOME.getRoot().getPath() + File.separator + ".");
        try {
            ActivationObject underDottedHome = new FileActivationObject("9", null, null, Direction.OUTBOUND,
                                                                        AgentStore.createAgentArtifacts("9", bytes.toByteArray()));
            FileAgentStore.createAgentStore().addActivation(underDottedHome);
            assertEquals(2, FileActivationObject.listAllArtifacts(FileAgentStore.getArtifactsLocation(underDottedHome)).size());
        } finally {
            setAgentHome();
        }
    }

    @Test
    public void sameActivationBuiltWithDifferentFields() {
        ActivationObject full = new FileActivationObject("42", "G", "c|e", Direction.INBOUND, null);
        ActivationObject idOnly = new FileActivationObject("42", null, null, Direction.INBOUND, null);
        ActivationObject endpointOnly = new FileActivationObject(null, null, "c|e", Direction.INBOUND, null);
        // Equality matches on whichever of ID or endpoint the two objects both have, together with
        // direction, and ignores fields left null on either side. A different direction or ID
        // breaks it.
        assertEquals(full, idOnly);
        assertEquals(idOnly, full);
        assertEquals(full, endpointOnly);
        assertNotEquals(full, new FileActivationObject("42", "G", "c|e", Direction.OUTBOUND, null));
        assertNotEquals(full, new FileActivationObject("43", "G", "c|e", Direction.INBOUND, null));
        // The unique key is the ID when one is set and the endpoint otherwise.
        assertEquals("42", StoreUtils.getUniqueKey(full));
        assertEquals("c|e", StoreUtils.getUniqueKey(endpointOnly));

        ActivationRegistry.INSTANCE.add(Collections.singletonList(idOnly));
        ActivationRegistry.INSTANCE.add(Collections.singletonList(full));
        // Adding two equal objects leaves one entry, and removing through the full object also
        // drops the one added through idOnly.
        assertEquals(1, ActivationRegistry.INSTANCE.get().size());
        ActivationRegistry.INSTANCE.remove(Collections.singletonList(full));
        assertTrue(ActivationRegistry.INSTANCE.get().isEmpty());
    }
}
