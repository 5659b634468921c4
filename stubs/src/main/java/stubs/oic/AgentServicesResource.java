/* Stand-in for the OIC server's agent service REST resources, written from the agent's callers: "logs/upload" keeps
   the uploaded log zips under <oic.stub.home>/logs (UploadLogsService); "token" issues an access token for the
   agent's credentials (TokenRegenerator); "version" offers the agent version OIC has for download (AgentPatcher),
   from the setting oic.stub.agentVersion (default 1.0). */
package stubs.oic;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;

final class AgentServicesResource {

    private static final Logger LOGGER = Logger.getLogger(AgentServicesResource.class.getName());

    private AgentServicesResource() {
    }

    static void handle(HttpExchange exchange, String path) throws Exception {
        if (path.equals("monitoring/logs/upload")) {
            Path dir = Files.createDirectories(Paths.get(System.getProperty("oic.stub.home", "target/oic-stub"), "logs"));
            Path zip = dir.resolve(OicServer.header(exchange, "namespace") + "_" + OicServer.header(exchange, "agentInstanceId")
                                   + "_" + System.currentTimeMillis() + ".zip");
            Files.write(zip, OicServer.read(exchange));
            LOGGER.log(Level.INFO, "Agent logs uploaded to {0}", zip);
            OicServer.reply(exchange, 200, "");
        } else if (path.equals("token")) {
            OicServer.reply(exchange, 200, UUID.randomUUID().toString());
        } else {
            OicServer.reply(exchange, 200, System.getProperty("oic.stub.agentVersion", "1.0"));
        }
    }
}
