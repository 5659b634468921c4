/* Example doing the OIC server's part of calling the cloud-side library: it takes one CpiSaasAgent call and its
   input from the command line, makes the call for an agent group and prints the result.
   Usage: CpiSaasAgentExample <agentGroup> <call> [key=value ...] */
package stubs.oic;

import java.util.Properties;

import oracle.cloud.cpi.agent.CpiSaasAgent;
import oracle.cloud.cpi.agent.CpiSaasAgentFactory;

public class CpiSaasAgentExample {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: CpiSaasAgentExample <agentGroup> <call> [key=value ...]");
            System.exit(2);
        }
        Properties input = new Properties();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            input.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        CpiSaasAgent agent = CpiSaasAgentFactory.getInstance().createCpiSaasAgent(args[0]);
        Object result;
        switch (args[1]) {
        case "healthCheck":
            result = agent.healthCheck(input);
            break;
        default:
            System.err.println("Unknown call " + args[1]);
            System.exit(2);
            return;
        }
        System.out.println(result);
        // the AQ channel keeps a purge timer thread
        System.exit(0);
    }
}
