package oracle.cloud.cpi.agent.monitor;

import oracle.cloud.cpi.agent.CpiAgentLifecycle;
import oracle.cloud.cpi.agent.monitor.api.AgentStatusFactory;
import oracle.cloud.cpi.agent.monitor.api.AgentStatusUpdater;
import oracle.cloud.cpi.agent.monitor.task.rest.MonitoringMessageSenderUtils;
import oracle.cloud.cpi.agent.monitor.tester.DataPrinter;
import oracle.cloud.cpi.common.core.CpiMessage;

/**
 * Implements CpiAgentLifecycle as well, because the factory shuts the monitor down through that
 * interface.
 */
public class AgentMonitorImpl implements AgentMonitor, CpiAgentLifecycle {
    
    private AgentMonitoringScheduler agentMonitoringScheduler;
    
    private boolean isSchPropsAlreadyInitialized;
    
    /**
     * Package-private, so instances come from AgentMonitorFactory. The scheduler comes from
     * MonitoringSchedulerFactory, so all monitor instances get it from that one factory.
     */
    AgentMonitorImpl() {
        
        this.agentMonitoringScheduler = MonitoringSchedulerFactory.getInstance().getAgentMonitoringMessageScheduler();
        this.isSchPropsAlreadyInitialized = false;
    }
    
    public void produceAgentMonitoringMessage(final CpiMessage agentMonitoringCpiMessage) {
        
        // Init the basic scheduler properties. 
        // Call once per context of AgentMonitor (ie per each cartridge instance). So as to avoid repeated calls if not needed.
        if (!this.isSchPropsAlreadyInitialized || !agentMonitoringScheduler.isRunningScheduledAgentMonitoringMessage()) {
            // Also re-initializes when the scheduler is not running its scheduled monitoring task,
            // so a later produce call after the first one can set it up again.
            initiateSchedulerProperties();
        }
        
        DataPrinter.printAgentMonitoringCpiMessage(agentMonitoringCpiMessage, "Before Producing");
        
        AgentStatusUpdater agentStatusUpdater = AgentStatusFactory.getInstance().createAgentStatusUpdater();
        agentMonitoringScheduler.scheduleAgentMonitoringMessageProduction(agentStatusUpdater);
        
    }
    
    /**
     * Schedule a task which periodically moves the data from memory(scratchpad) to db and clear the same from memory
     */
    
    public void schedulePurgeforMonitoringMessages() {
        // Unlike the produce path, this initializes only once per instance and does not check
        // whether the scheduler is running.
        if (!this.isSchPropsAlreadyInitialized) {
            initiateSchedulerProperties();
        }
        
        DataPrinter.print("Scheduling MonitoringMessages purge");
        this.agentMonitoringScheduler.schedulePurgeInMemoryObjectData();
        
    }
    
    /**
     * The flag is set only after both scheduler calls return; if either throws, the next call
     * retries initialization.
     */
    private void initiateSchedulerProperties() {
        this.agentMonitoringScheduler.initSchedulerDetails();
        this.agentMonitoringScheduler.scheduleConfigFileModification();
        this.isSchPropsAlreadyInitialized = true;
    }
    
    /**
     * Feeds the scheduler's own produced message through the normal produce path, which also
     * triggers scheduler initialization.
     */
    @Override
    public void start() {
        // Since all its stuff are set in constructor via Scheduler Factory, only solely shutdown is needed.
        produceAgentMonitoringMessage(agentMonitoringScheduler.getProducedMonitorMessage());
    }
    
    /**
     * Shuts down the scheduler instance and closes the REST sender's Jersey client.
     * To be used by agent monitor factory while destroying the instance
     */
    @Override
    public void shutdown() {
        // The scheduler is looked up again from the factory rather than taken from the field. The
        // Jersey client is closed even when no scheduler is found.
        if (MonitoringSchedulerFactory.getInstance().getAgentMonitoringMessageScheduler() != null)
        MonitoringSchedulerFactory.getInstance().getAgentMonitoringMessageScheduler().shutDownScheduler();
        
        // Also close the rest producer jersey client connection
            MonitoringMessageSenderUtils.closeJerseyClientEx();
    }
    
}
