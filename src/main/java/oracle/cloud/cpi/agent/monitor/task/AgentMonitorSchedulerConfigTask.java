/*
 * Runs one of three periodic jobs chosen by a task type string: PURGE clears stored agent metrics,
 * STATUS asks the status provider for agent metrics, and SCHEDULE watches
 * CpiAgentScheduler.properties and reschedules monitoring when the file changes. The watch
 * compares the file's last-modified time across runs and keeps that state in instance fields, so
 * the scheduler must reuse the same task object for it to work. A change is acted on only after
 * the modified time has held steady for one more run. The monitoring schedule is then rebuilt and
 * the watch state is reset so the next run takes a new baseline.
 */
package oracle.cloud.cpi.agent.monitor.task;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.monitor.AgentMonitor;
import oracle.cloud.cpi.agent.monitor.AgentMonitorFactory;
import oracle.cloud.cpi.agent.monitor.AgentMonitoringScheduler;
import oracle.cloud.cpi.agent.monitor.MonitoringSchedulerFactory;
import oracle.cloud.cpi.agent.monitor.api.AgentStatusFactory;
import oracle.cloud.cpi.agent.monitor.api.AgentStatusProvider;
import oracle.cloud.cpi.agent.monitor.api.AgentStatusUpdater;
import oracle.cloud.cpi.agent.monitor.tester.DataPrinter;
import oracle.cloud.cpi.agent.monitor.util.CpiMonitoringUtils;
import oracle.cloud.cpi.agent.util.CpiUtils;
import oracle.cloud.cpi.common.core.CpiMessage;

/**
 * It defines the schedule task that, depending on its type, purges agent metrics, watches the scheduler config file
 * and reschedules on changes, or refreshes the agent status.
 * 
 * 
 */
public class AgentMonitorSchedulerConfigTask implements Runnable {

    private File file;

    private String taskType;
    /**
     * These fields carry the watch state between runs: the baseline time, the first differing
     * time, and the run count at which that time was seen.
     */
    private long currentTimeStamp;
    private boolean alreadyInitiated = false;

    private long initialTimeStamp;
    private long firstIterationModifiedTimeStamp;

    private int iterationCount;
    private int firstChangeFoundAt;
    private boolean firstChangeFound = false;

    /**
     * Constructor
     */
    public AgentMonitorSchedulerConfigTask() {
        // With no argument the task defaults to the file-watch behaviour.
        this("SCHEDULE");
    }

    /**
     * Instantiates a new agent monitor scheduler config task.
     * 
     * @param taskType
     *            the type of task
     */
    public AgentMonitorSchedulerConfigTask(String taskType) {
        // Any other value, null included, only prints an InvalidTask line on each run, because
        // each comparison calls equals on the literal.
        this.taskType = taskType;
    }

    /**
     * Checks and return true if file has been updated and the changes to modification have completed.
     * 
     * @return true if the file was modified and its modification time stayed unchanged for one more run
     */
    private boolean isFileUpdated() {
        boolean updateFileContents = false;
        // The file is located again on every run. For a missing file File.lastModified returns 0,
        // which is then compared like any other timestamp.
        file = new File(CpiMonitoringUtils.getFileUrl("CpiAgentScheduler.properties"));
        currentTimeStamp = file.lastModified();
        iterationCount++;

        // The first run after construction or a reset only records the baseline and never reports
        // an update.
        if (!alreadyInitiated) {
            this.initialTimeStamp = currentTimeStamp;
            alreadyInitiated = true;

            Logger.getLogger(AgentMonitorSchedulerConfigTask.class.getName()).log(Level.INFO,
                    "Initiated config file listener");

        } else {
            if (currentTimeStamp != initialTimeStamp) {

                if (!firstChangeFound) {
                    firstChangeFound = true;
                    firstChangeFoundAt = iterationCount;
                    firstIterationModifiedTimeStamp = currentTimeStamp;
                    Logger.getLogger(AgentMonitorSchedulerConfigTask.class.getName()).log(Level.INFO,
                            "Config file modified! Awaiting completion check!");
                }

                // This is skipped on the run that first sees the change, because iterationCount
                // equals firstChangeFoundAt there, so the steadiness test needs a later run.
                if (iterationCount > firstChangeFoundAt) {
                    // Example: with a baseline of 100, run 3 sees 150 and records it, and run 4
                    // sees 150 again and returns true. If run 4 sees 170 instead, 150 becomes the
                    // baseline, 170 the pending time and run 4 the new mark, so run 5 must see 170
                    // to report an update.
                    if (currentTimeStamp == firstIterationModifiedTimeStamp) {
                        updateFileContents = true;
                        Logger.getLogger(AgentMonitorSchedulerConfigTask.class.getName()).log(Level.INFO,
                                "File modification check completed! Rescheduling properties!");
                    } else {
                        initialTimeStamp = firstIterationModifiedTimeStamp;
                        firstIterationModifiedTimeStamp = currentTimeStamp;
                        firstChangeFoundAt = iterationCount;

                        Logger.getLogger(AgentMonitorSchedulerConfigTask.class.getName()).log(Level.INFO,
                                "File modification still in progress!");
                    }
                }
            }
        }

        return updateFileContents;
    }

    @Override
    public void run() {
        if ("PURGE".equals(taskType)) {
            printTaskTime("PurgeTask");

            DataPrinter.printInMemoryObjectData("Before Purge");
            final AgentStatusUpdater agentStatusUpdater = AgentStatusFactory.getInstance().createAgentStatusUpdater();
            agentStatusUpdater.purgeAgentMetrics();
            DataPrinter.printInMemoryObjectData("After Purge");

        } else if ("SCHEDULE".equals(taskType)) {
            printTaskTime("FileTask");

            // Calling resetValues after rescheduling makes the next run take a fresh baseline, so
            // the change just applied is not detected again.
            if (isFileUpdated()) {
                Logger.getLogger(AgentMonitorSchedulerConfigTask.class.getName()).log(Level.INFO,
                        "Updating scheduler properties");
                updateSchedulerWithNewPropertyValues();
                resetValues();
            }

        } else if ("STATUS".equals(taskType)) {
            printTaskTime("StatusUpdateTask");

            final AgentStatusProvider agentStatusProvider = AgentStatusFactory.getInstance()
                    .createAgentStatusProvider();
            agentStatusProvider.getAgentMetrics();
        } else {
            printTaskTime("InvalidTask");
        }
    }

    private void resetValues() {
        iterationCount = 0;
        currentTimeStamp = 0;
        initialTimeStamp = 0;
        firstIterationModifiedTimeStamp = 0;

        alreadyInitiated = false;
        firstChangeFound = false;
        firstChangeFoundAt = 0;
    }

    /**
     * Cancels existing Scheduler, then schedules monitoring messages or schedules periodic purge tasks based on
     * Serverless/Onpremise.
     */
    private void updateSchedulerWithNewPropertyValues() {

        final AgentMonitoringScheduler agentMonitoringScheduler = MonitoringSchedulerFactory.getInstance()
                .getAgentMonitoringMessageScheduler();

        AgentMonitor agentMonitor = AgentMonitorFactory.getInstance().createAgentMonitor();

        // The produced message is read before the cancel and passed back on the on-premise path,
        // which produces monitoring messages again with it.
        CpiMessage cpiMessage = agentMonitoringScheduler.getProducedMonitorMessage();

        boolean cancelScheduler = false;
        if (agentMonitoringScheduler.isRunningScheduledAgentMonitoringMessage()) {
            cancelScheduler = agentMonitoringScheduler.cancelScheduledAgentMonitoringMessage();
        }

        Logger.getLogger(AgentMonitorSchedulerConfigTask.class.getName()).log(Level.INFO,
                "Existing scheduler cancelled - " + cancelScheduler);

        // Nothing is rescheduled when no monitoring message was running or when the cancel
        // returned false.
        if (cancelScheduler) {
            if (CpiUtils.isOnPremise()) {
                agentMonitor.produceAgentMonitoringMessage(cpiMessage);
            } else {
                agentMonitor.schedulePurgeforMonitoringMessages();
            }
        }
    }

    private void printTaskTime(String taskName) {

        // The current time is formatted as day, abbreviated month, four-digit year and 24-hour
        // time, in the default locale and time zone.
        DataPrinter.print("AgentMonitorScheduler " + taskName + " Instance Running at "
                + new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis())));

    }
}
