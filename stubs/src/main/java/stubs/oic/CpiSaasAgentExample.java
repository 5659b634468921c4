/* Example doing the OIC server's part of calling the cloud-side library: it takes one call and its input from the
   command line, makes the call for an agent group and prints the result.
   Usage: CpiSaasAgentExample <agentGroup> <call> [argument ...] [key=value ...] */
package stubs.oic;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.cloud.cpi.agent.CpiSaasAgent;
import oracle.cloud.cpi.agent.CpiSaasAgentFactory;

public class CpiSaasAgentExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: CpiSaasAgentExample <agentGroup> <call> [argument ...] [key=value ...]");
            System.exit(2);
        }
        String group = args[0];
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
        case "healthCheck":
            return saasAgent(group).healthCheck(input);
        default:
            throw new IllegalArgumentException("Unknown call " + call);
        }
    }

    private static CpiSaasAgent saasAgent(String group) {
        return CpiSaasAgentFactory.getInstance().createCpiSaasAgent(group);
    }
}
