package oracle.cloud.cpi.agent;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import oracle.cloud.cpi.agent.util.CpiConfigEnum;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessageImpl;

import stubs.oic.MessagingBroker;
import stubs.oic.OicServer;

/**
 * Starts the OIC stand-in and the agent (agent group GROUP1, instance agent-1) in this JVM, as the README does.
 */
public final class OicTestRig {

    /**
     * The agent config gets these as namespace and agentInstanceId, and tests look up heartbeats,
     * status and data folders by the same two values.
     */
    public static final String GROUP = "GROUP1";
    public static final String INSTANCE = "agent-1";
    /** The project's samples folder (tests run in target/test-work). */
    public static final Path SAMPLES = Paths.get(System.getProperty("basedir", "."), "samples");

    /**
     * Holds only static helpers and is never instantiated.
     */
    private OicTestRig() {
    }

    /**
     * Puts the sample adapter plugin (samples/plugin) as a jar into the agent home's plugins folder.
     */
    public static void installSamplePlugin(Path dir) throws Exception {
        // This is the same agenthome folder that startAgent uses, so the jar has to be in place
        // before the agent starts.
        Path adapters = Files.createDirectories(dir.resolve("agenthome").resolve("thirdparty").resolve("adapters"));
        Path plugin = SAMPLES.resolve("plugin");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(adapters.resolve("sample-adapter.jar")));
             Stream<Path> files = Files.walk(plugin)) {
            // The cast to Iterable lets a plain loop call readAllBytes, which throws a checked
            // IOException that a forEach lambda could not. The walk stream is closed by the try.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to samples/plugin and use '/', as jar entries require.
                // On Windows, relativize would otherwise give backslashes.
                jar.putNextEntry(new JarEntry(plugin.relativize(file).toString().replace('\\', '/')));
                // Each file is read whole into memory. The open entry is closed by the next
                // putNextEntry or by closing the jar.
                jar.write(Files.readAllBytes(file));
            }
        }
    }

    /**
     * Copies the sample endpoint (samples/endpoints: jca, wsdl and schema) into dir/endpoints, its folder moved under
     * dir/files, and answers the message that activates it, or names it at runtime.
     */
    public static JcaCpiMessage sampleEndpoint(Path dir, String name, String activationId) throws Exception {
        // Files.write truncates existing files, so a second call for the same name replaces the
        // earlier copies.
        Path target = Files.createDirectories(dir.resolve("endpoints"));
        JcaCpiMessage message = new JcaCpiMessageImpl();
        for (String kind : new String[] {"JCA", "WSDL", "SCHEMA"}) {
            // For example, name "WriteFile" with kind "JCA" gives "WriteFile.jca". The schema is
            // always Order.xsd, whatever the name.
            String file = kind.equals("SCHEMA") ? "Order.xsd" : name + "." + kind.toLowerCase();
            String text = new String(Files.readAllBytes(SAMPLES.resolve("endpoints").resolve(file)), StandardCharsets.UTF_8);
            // Quoted relative paths starting with "files/ become absolute under dir/files. For
            // example, "files/out becomes "<dir>/files/out, so the endpoint reads and writes
            // inside the test folder.
            Files.write(target.resolve(file), text.replace("\"files/", "\"" + dir.resolve("files") + "/")
                .getBytes(StandardCharsets.UTF_8));
            // Each kind gives two headers: a file URI and the bare name, for example JCA_LOCATION
            // and JCA_NAME.
            message.getHeaders().put(kind + "_LOCATION", target.resolve(file).toUri().toString());
            message.getHeaders().put(kind + "_NAME", file);
        }
        message.getHeaders().put("COMPOSITE_NAME", "ORDERS");
        message.getHeaders().put("ENDPOINT_NAME", name);
        message.getHeaders().put("AGENT_GROUP", GROUP);
        message.getHeaders().put("ACTIVATION_ID", activationId);
        return message;
    }

    /**
     * Waits until the file exists (at most 20 s).
     */
    public static boolean waitFor(Path file) throws InterruptedException {
        // 200 polls of 100 ms give the 20 s limit. The loop returns at once if the file already
        // exists.
        for (int i = 0; i < 200 && !Files.exists(file); i++) {
            Thread.sleep(100);
        }
        // Checked again after the loop, so a file that appears during the last sleep still counts.
        return Files.exists(file);
    }

    /**
     * @return how many agent instances the activation is associated with in the activation repository
     */
    public static int associations(String activationId) throws Exception {
        // COUNT(*) always yields exactly one row, so a single next() is enough before reading
        // column 1.
        try (Connection connection = CpiUtils.getConnection();
             ResultSet rows = connection.createStatement().executeQuery(
                 "SELECT COUNT(*) FROM CAG_ACTIVAT_SRV_METADATA_TBL WHERE ACTIVATION_ID = '" + activationId + "'")) {
            rows.next();
            return rows.getInt(1);
        }
    }

    /**
     * Waits until the file is gone (at most 20 s).
     */
    public static boolean waitForAbsence(Path file) throws InterruptedException {
        // This uses the same 20 s budget as waitFor: 200 polls of 100 ms.
        for (int i = 0; i < 200 && Files.exists(file); i++) {
            Thread.sleep(100);
        }
        return !Files.exists(file);
    }

    /**
     * @param settings extra agent settings, key=value
     * @return the agent home
     */
    public static Path startAgent(Path dir, String... settings) throws Exception {
        // Both properties are set before the server is created and started. Port 0 lets a free
        // port be picked; the real ports are read back through getPort.
        System.setProperty("oic.stub.home", dir.resolve("oic").toString());
        System.setProperty("oic.stub.jms.port", "0");
        // These credentials must match the oicUsername/oicPassword and omcs credentials written
        // below.
        OicServer server = new OicServer(0, "oicuser", "welcome1");
        server.start();
        Path home = dir.resolve("agenthome");
        Path config = Files.createDirectories(home.resolve("agent").resolve("config"));
        Properties props = new Properties();
        props.setProperty("namespace", GROUP);
        props.setProperty("agentInstanceId", INSTANCE);
        // The REST base URI uses the port the server actually bound.
        props.setProperty("icsRESTBaseURI", "http://127.0.0.1:" + server.getPort());
        props.setProperty("oicUsername", "oicuser");
        props.setProperty("oicPassword", "welcome1");
        // the stand-in's messaging service, used with transportType=OMCS
        props.setProperty("omcsHost", "127.0.0.1");
        // The broker port is read only after server.start().
        props.setProperty("omcsPort", String.valueOf(MessagingBroker.getPort()));
        props.setProperty("omcsUser", "oicuser");
        props.setProperty("omcsPassword", "welcome1");
        // Each setting is split at its first '=', so a value may itself contain '='. A setting
        // with no '=' makes substring throw. Settings are applied last, so they override the
        // defaults above, for example "transportType=OMCS".
        for (String setting : settings) {
            props.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        // Properties.store escapes the values, so quotes and backslashes survive the round trip.
        try (Writer out = Files.newBufferedWriter(config.resolve(CpiConfigEnum.CONFIG_FILE_NAME))) {
            props.store(out, null);
        }
        // The home is set only after the config file exists, because the agent starts in this JVM
        // right after and reads it from there.
        System.setProperty("cloud.cpi.agent.home", home.toString());
        ProxyCpiAgentLoader.startAgent();
        return home;
    }
}
