/* Stand-in for the OIC server's agent artifacts REST resource, written from the agent's sync (SyncService,
   FileAgentStore.getActivation): the activations of an agent group as JSON, the artifacts zip of an activation, and
   the association of an activation with an agent instance, all served from the activation repository. */
package stubs.oic;

import java.io.File;
import java.nio.file.Files;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import oracle.cloud.cpi.agent.services.repository.AgentRepositoryServiceImpl;

final class ArtifactsResource {

    private ArtifactsResource() {
    }

    /**
     * @param parts the path: artifacts [/activationId [/addAssociation | /deleteAssociation]]
     */
    static void handle(HttpExchange exchange, String[] parts) throws Exception {
        AgentRepositoryServiceImpl repository = new AgentRepositoryServiceImpl();
        if (parts.length == 1) {
            String group = exchange.getRequestURI().getQuery().replaceAll(".*agentGroupId=([^&]*).*", "$1");
            OicServer.reply(exchange, 200, new ObjectMapper().writeValueAsString(repository.getArtifactsMetadata(group)));
        } else if (parts.length == 2) {
            File zip = repository.getActivationArtifacts(parts[1]);
            if (zip == null) {
                OicServer.reply(exchange, 404, "No activation " + parts[1]);
                return;
            }
            byte[] bytes = Files.readAllBytes(zip.toPath());
            Files.delete(zip.toPath());
            OicServer.reply(exchange, 200, bytes);
        } else {
            String group = OicServer.header(exchange, "agentGroup");
            String instance = OicServer.header(exchange, "agentInstance");
            boolean done = parts[2].equals("addAssociation")
                ? repository.persistAgentActivationMetadata(group, instance, parts[1])
                : repository.deleteAgentActivationMetadata(group, instance, parts[1]);
            OicServer.reply(exchange, done ? 200 : 500, String.valueOf(done));
        }
    }
}
