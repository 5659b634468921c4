/* Example doing the OIC server's part of calling the cloud-side library: it takes one call and its input from the
   command line, makes the call for an agent group and prints the result.
   Usage: CpiSaasAgentExample <agentGroup> <call> [argument ...] [key=value ...] */
package stubs.oic;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.cloud.connectivity.AgentTransporterServiceType;
import oracle.cloud.connectivity.SecurityPolicy;
import oracle.cloud.connectivity.rest.AgentArtifactsResourceBean;
import oracle.cloud.cpi.agent.AbstractCpiCommand;
import oracle.cloud.cpi.agent.CpiSaasAgent;
import oracle.cloud.cpi.agent.CpiSaasAgentFactory;
import oracle.cloud.cpi.agent.SyncRequestFaultCommand;
import oracle.cloud.cpi.agent.framework.RemoteCpiCommand;
import oracle.cloud.cpi.agent.interaction.CpiInteractionType;
import oracle.cloud.cpi.agent.services.activation.ActivationIDCache;
import oracle.cloud.cpi.agent.services.activation.AgentActivationContext;
import oracle.cloud.cpi.agent.services.activation.AgentActivationServiceFactory;
import oracle.cloud.cpi.agent.services.repository.AgentRepositoryServiceImpl;
import oracle.cloud.cpi.agent.transport.util.AgentJerseyClientWrapper;
import oracle.cloud.cpi.common.core.CpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessage;
import oracle.cloud.cpi.common.core.JcaCpiMessageImpl;
import oracle.cloud.cpi.common.util.CpiCommonUtils;

public class CpiSaasAgentExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: CpiSaasAgentExample <agentGroup> <call> [argument ...] [key=value ...]");
            System.exit(2);
        }
        String group = args[0];
        MessagingBroker.domainHome(); // the cloud side's settings and agent transport types: the stand-in's
        List<String> arguments = new ArrayList<>();
        Properties input = new Properties();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 0) {
                arguments.add(args[i]);
            } else {
                input.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        Object result = call(group, args[1], arguments, input);
        if (result instanceof Throwable) {
            ((Throwable) result).printStackTrace(System.out);
        } else {
            System.out.println(result);
        }
        // the AQ channel keeps a purge timer thread
        System.exit(0);
    }

    private static Object call(String group, String call, List<String> arguments, Properties input) throws Exception {
        switch (call) {
        case "setTransport":
            // the agent group's transport (AQ or OMCS), stored where CpiSaasAgentFactory looks it up
            CpiCommonUtils.setAgentTransportTypeToMds(group, AgentTransporterServiceType.valueOf(arguments.get(0)));
            return "Transport of " + group + ": " + CpiCommonUtils.getAgentTransportTypeFrmMds(group);
        case "interaction": {
            // OMCS interactions: ACTIVATION sends the artifacts named in the input into the agent's store; RUNTIME
            // publishes to the agent's runtime channel the command the agent runs for it: a one-way invocation (as
            // executeSyncRequestNoResponse) with the input headers and the data file
            CpiInteractionType type = CpiInteractionType.valueOf(arguments.get(0));
            JcaCpiMessage message = artifactsMessage(input);
            if (type == CpiInteractionType.RUNTIME) {
                AbstractCpiCommand command = new SyncRequestFaultCommand();
                command.setPayload(jcaMessage(input, arguments.get(1)));
                message.getHeaders().put("COMMAND", new RemoteCpiCommand(command));
            }
            return saasAgent(group).createCpiInteraction(type).publish(message);
        }
        case "agentStatus": {
            // the agent's status: the heartbeats are in the stand-in's memory, so its status resource asks
            // AgentStatusProvider
            AgentJerseyClientWrapper oic = new AgentJerseyClientWrapper();
            oic.setUsernamePassword(System.getProperty("oic.stub.user", "oicuser"),
                                    System.getProperty("oic.stub.password", "welcome1"));
            return oic.getClient().target("http://127.0.0.1:" + Integer.getInteger("oic.stub.port", 7001))
                .path("ccapi/agent/v1/monitoring/status").queryParam("agentGroupId", group)
                .queryParam("agentInstanceId", arguments.get(0))
                .queryParam("agentHealthCheckTimeout", input.getProperty("agentHealthCheckTimeout", ""))
                .request().get(String.class);
        }
        case "repositoryActivate":
        case "repositoryDeactivate": {
            // the activation repository: context keys from the input, the agent group from the first argument
            AgentActivationServiceFactory factory = AgentActivationServiceFactory.getInstance();
            AgentActivationContext context = factory.getAgentActivationContext();
            for (String key : input.stringPropertyNames()) {
                context.setContextObject(key, input.getProperty(key));
            }
            context.setContextObject("AGENT_GROUP", group);
            if (call.equals("repositoryDeactivate")) {
                return "Deactivated: " + factory.getAgentActivationServiceInstance().deactivate(context);
            }
            factory.getAgentActivationServiceInstance().activate(context);
            return "Activation ID: " + ActivationIDCache.INSTANCE.getActivationID(
                group, input.getProperty("COMPOSITE_NAME"), input.getProperty("ENDPOINT_NAME"));
        }
        case "repositoryMetadata": {
            StringBuilder text = new StringBuilder("Activations of " + group + ":");
            for (AgentArtifactsResourceBean bean : new AgentRepositoryServiceImpl().getArtifactsMetadata(group)) {
                text.append("\n").append(bean.getActivationID()).append(" ").append(bean.getFlowName()).append(" ")
                    .append(bean.getEndpoint()).append(" ").append(bean.getDirection());
            }
            return text;
        }
        case "repositoryArtifacts": {
            File zip = new AgentRepositoryServiceImpl().getActivationArtifacts(arguments.get(0));
            return zip == null ? "No activation " + arguments.get(0) : "Artifacts written to " + zip;
        }
        case "healthCheck":
            return saasAgent(group).healthCheck(input);
        case "activate":
            return saasAgent(group).activate(artifactsMessage(input));
        case "activateInbound":
            return saasAgent(group).activateInbound(artifactsMessage(input));
        case "postActivate":
            return saasAgent(group).postActivate(input);
        case "deactivateInbound":
            return saasAgent(group).deactivateInbound(jcaMessage(input, null));
        case "syncReqRes":
            return ((CpiMessage) saasAgent(group).syncReqRes(jcaMessage(input, arguments.get(0)))).getData();
        case "executeSyncRequestNoResponse":
            return saasAgent(group).executeSyncRequestNoResponse(jcaMessage(input, arguments.get(0)));
        case "ping":
            return saasAgent(group).ping(arguments.get(0), input);
        case "browseMetadata":
            return saasAgent(group).browseMetadata(arguments.get(0), input);
        case "processCustomAdapterRuntimeMessage":
            return saasAgent(group).processCustomAdapterRuntimeMessage(arguments.get(0), input);
        case "persistConnection":
            return saasAgent(group).persistConnection(toCredentials(input));
        case "registerCustomAdapter":
            return writeAdapterContent(saasAgent(group).registerCustomAdapter(input));
        default:
            throw new IllegalArgumentException("Unknown call " + call);
        }
    }

    /** A JCA message with the input as headers and the content of the data file, if any, as data. */
    private static JcaCpiMessage jcaMessage(Properties input, String dataFile) throws Exception {
        JcaCpiMessage message = new JcaCpiMessageImpl();
        message.getHeaders().putAll(input);
        if (dataFile != null) {
            message.setData(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        }
        return message;
    }

    /** JCA_LOCATION, WSDL_LOCATION and SCHEMA_LOCATION given as file paths become URLs, their file names the names. */
    private static JcaCpiMessage artifactsMessage(Properties input) throws Exception {
        for (String kind : new String[] {"JCA", "WSDL", "SCHEMA"}) {
            String location = input.getProperty(kind + "_LOCATION");
            if (location != null) {
                Path file = Paths.get(location);
                input.setProperty(kind + "_LOCATION", file.toUri().toString());
                input.setProperty(kind + "_NAME", file.getFileName().toString());
            }
        }
        return jcaMessage(input, null);
    }

    /** POLICY names a SecurityPolicy; CREDENTIALS.name=value entries go into the CREDENTIALS properties. */
    private static Properties toCredentials(Properties input) {
        Properties credentials = new Properties();
        for (String name : input.stringPropertyNames()) {
            if (name.startsWith("CREDENTIALS.")) {
                credentials.setProperty(name.substring("CREDENTIALS.".length()), (String) input.remove(name));
            }
        }
        input.put("CREDENTIALS", credentials);
        if (input.getProperty("POLICY") != null) {
            input.put("POLICY", SecurityPolicy.valueOf((String) input.remove("POLICY")));
        }
        return input;
    }

    /** The shell jar of a getAdapterPluginConfig answer is written to the working folder. */
    private static Object writeAdapterContent(Object result) throws Exception {
        if (result instanceof Map && ((Map) result).get("adapterContent") != null) {
            Map answer = (Map) result;
            Path jar = Paths.get((String) answer.get("cloudAdapterName")).toAbsolutePath();
            Files.write(jar, (byte[]) answer.remove("adapterContent"));
            answer.put("adapterContent", jar);
        }
        return result;
    }

    private static CpiSaasAgent saasAgent(String group) {
        return CpiSaasAgentFactory.getInstance().createCpiSaasAgent(group);
    }
}
