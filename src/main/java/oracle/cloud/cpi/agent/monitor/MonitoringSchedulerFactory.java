/*
 * Eagerly created singleton factory whose one method hands out the shared AgentMonitoringScheduler
 * instance rather than creating a new scheduler.
 */
package oracle.cloud.cpi.agent.monitor;

public class MonitoringSchedulerFactory {
    private static final MonitoringSchedulerFactory ourInstance = new MonitoringSchedulerFactory();

    private MonitoringSchedulerFactory() {
    }

    public static MonitoringSchedulerFactory getInstance() {
        return ourInstance;
    }

    public AgentMonitoringScheduler getAgentMonitoringMessageScheduler() {
        return AgentMonitoringScheduler.getInstance();
    }



}
