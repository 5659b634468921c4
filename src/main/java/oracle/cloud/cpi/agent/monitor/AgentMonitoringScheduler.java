/*
 * Schedules the agent monitoring work on shared executors from one lazily created singleton.
 * initSchedulerDetails must run first: it merges built-in defaults with
 * CpiAgentScheduler.properties into schedulerPropertiesMap, parses the delays, intervals, time
 * units, pool size and publish iteration count into fields, and creates the pooled and
 * single-thread executors. The schedule methods then read those fields to start periodic tasks,
 * keeping each ScheduledFuture so that cancelScheduledAgentMonitoringMessage and shutDownScheduler
 * can stop them. The pool runs message production, purge and status persistence, while the
 * single-thread executor runs the properties file check.
 */
package oracle.cloud.cpi.agent.monitor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.monitor.api.AgentStatusUpdater;
import oracle.cloud.cpi.agent.monitor.task.AgentMonitorMessageProduceTask;
import oracle.cloud.cpi.agent.monitor.task.AgentMonitorSchedulerConfigTask;
import oracle.cloud.cpi.agent.monitor.tester.DataPrinter;
import oracle.cloud.cpi.agent.monitor.util.CpiMonitoringConstants;
import oracle.cloud.cpi.agent.monitor.util.CpiMonitoringUtils;
import oracle.cloud.cpi.common.core.CpiMessage;

public class AgentMonitoringScheduler {
    private static AgentMonitoringScheduler agentMonitoringScheduler;

    private CpiMessage cpiMsg;

    /**
     * Publish iteration count from MSG_STATUS_PUBLISH_ITERATION_COUNT, handed to the production
     * task when it is scheduled.
     */
    private int produceMsgIntervalCount;
    private AgentStatusUpdater agentStatusUpdater;
    private Map<String, String> schedulerPropertiesMap;
    /**
     * Both executors stay null until initSchedulerDetails creates them, so any schedule method
     * called before it fails with a NullPointerException.
     */
    private static ScheduledExecutorService scheduledExecutorService;
    private static ScheduledExecutorService singleThreadExecutorService;
    /**
     * Each future is kept only so the cancel method can stop its task later.
     */
    private ScheduledFuture scheduledFuture;
    private ScheduledFuture fileConfigScheduledFuture;
    private ScheduledFuture purgeDataScheduledFuture;
    private ScheduledFuture persistStatusDataScheduledFuture;
    /**
     * These stay at their zero defaults until initSchedulerDetails parses the map, and
     * scheduleAtFixedRate rejects a period of zero, so scheduling before initialization fails.
     */
    private long schedulerInitialDelay = 0;
    private long schedulerInterval = 0;
    private TimeUnit schedulerTimeUnits = TimeUnit.MINUTES;
    private int schedulerThreadPoolCount = 0;
    private long purgeSchedulerInterval = 0;
    private TimeUnit purgeSchedulerTimeUnits = TimeUnit.MINUTES;

    private AgentMonitoringScheduler() {}

    /**
     * Creates the single instance on first call and returns the same object afterwards.
     */
    public static AgentMonitoringScheduler getInstance() {
        if (agentMonitoringScheduler == null) {
            agentMonitoringScheduler = new AgentMonitoringScheduler();
        }
        return agentMonitoringScheduler;
    }

    /**
     * Returns the live map, not a copy, so entries a caller changes here are what
     * initSchedulerDetails later merges file values into and parses.
     */
    public Map<String, String> getSchedulerConfiguration() {
        if (schedulerPropertiesMap == null) {
            schedulerPropertiesMap = constructDefaultconfigurationMap();
        }
        return schedulerPropertiesMap;
    }

    /**
     * The task gets the updater and produceMsgIntervalCount as they are at this call, so later
     * changes to either field do not reach an already scheduled task.
     */
    public void scheduleAgentMonitoringMessageProduction(AgentStatusUpdater agentStatusUpdater) {
        this.agentStatusUpdater = agentStatusUpdater;
        scheduledFuture =
                scheduledExecutorService.scheduleAtFixedRate(new AgentMonitorMessageProduceTask(agentStatusUpdater,
                                                                                                produceMsgIntervalCount),
                                                             schedulerInitialDelay, schedulerInterval,
                                                             schedulerTimeUnits);

        // The unit is appended with no space, so an interval of 5 MINUTES with delay 0 reads
        // "every 5MINUTES with 0MINUTES delay".
        DataPrinter.print("Agent Health Message Producing Task Scheduled " +
                          new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis())) +
                          " every " + schedulerInterval + schedulerTimeUnits + " with " + schedulerInitialDelay +
                          schedulerTimeUnits + " delay");
    }

    /**
     * Only stores the updater for getConsumedStatusUpdater and starts no task.
     */
    public void scheduleAgentMonitoringMessageConsumption(AgentStatusUpdater agentStatusUpdater) {
        this.agentStatusUpdater = agentStatusUpdater;
    }

    public void scheduleConfigFileModification() {

        // Starts at once, with zero delay, and repeats at the constant file-check interval on the
        // single-thread executor, apart from the pool used by the other tasks.
        fileConfigScheduledFuture =
                singleThreadExecutorService.scheduleAtFixedRate(new AgentMonitorSchedulerConfigTask("SCHEDULE"),
                                                                0L,
                                                                CpiMonitoringConstants.DEFAULT_FILE_SCH_INTERVAL,
                                                                CpiMonitoringConstants.DEFAULT_FILE_SCH_TIME_UNITS);
        DataPrinter.print("Agent Scheduler Properties File Change Listener Task Scheduled at " +
                          new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis())) +
                          " every " + CpiMonitoringConstants.DEFAULT_FILE_SCH_INTERVAL +
                          CpiMonitoringConstants.DEFAULT_FILE_SCH_TIME_UNITS + " with " +
                          0L +
                          CpiMonitoringConstants.DEFAULT_FILE_SCH_TIME_UNITS + " delay");
    }

    public void schedulePurgeInMemoryObjectData() {
        purgeDataScheduledFuture =
                scheduledExecutorService.scheduleAtFixedRate(new AgentMonitorSchedulerConfigTask("PURGE"),
                                                             purgeSchedulerTimeUnits.convert(schedulerInitialDelay, schedulerTimeUnits),
                                                             purgeSchedulerInterval,
                                                             purgeSchedulerTimeUnits);
        DataPrinter.print("Agent InMemory Object Purge Scheduling Task Scheduled at " +
                          new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis())) +
                          " every " + purgeSchedulerInterval + purgeSchedulerTimeUnits + " with " +
                          schedulerInitialDelay + schedulerTimeUnits + " delay");
    }

    /**
     * Reuses the message production delay, interval and units, so status persistence runs on the
     * same cadence as message production.
     */
    public void schedulePersistInMemoryStatusData() {
        persistStatusDataScheduledFuture =
                scheduledExecutorService.scheduleAtFixedRate(new AgentMonitorSchedulerConfigTask("STATUS"),
                                                             schedulerInitialDelay, schedulerInterval,
                                                             schedulerTimeUnits);
        DataPrinter.print("Agent InMemory Object Status Update Scheduling Task Scheduled at " +
                          new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis())) +
                          " every " + schedulerInterval + schedulerTimeUnits + " with " + schedulerInitialDelay +
                          schedulerTimeUnits + " delay");
    }

    /**
     * A future is done after cancellation or after a periodic run throws, so this is false before
     * scheduling and after either of those.
     */
    public boolean isRunningScheduledAgentMonitoringMessage() {
        boolean isRunning = false;
        if (scheduledFuture != null) {
            isRunning = !scheduledFuture.isDone();
        }
        DataPrinter.print("AgentMonitoringScheduler running status " + isRunning);
        return isRunning;
    }

    /**
     * The result reflects only whether the production task was ever scheduled, not whether it was
     * still running; cancel(true) interrupts a run in progress, and the futures are not cleared,
     * so a later running check returns false.
     */
    public boolean cancelScheduledAgentMonitoringMessage() {
        boolean isCancelled = false;
        if (scheduledFuture != null) {
            isCancelled = true;
            scheduledFuture.cancel(true);
        }

        if (fileConfigScheduledFuture != null) {
            fileConfigScheduledFuture.cancel(true);
        }

        if (purgeDataScheduledFuture != null) {
            purgeDataScheduledFuture.cancel(true);
        }

        if (persistStatusDataScheduledFuture != null) {
            persistStatusDataScheduledFuture.cancel(true);
        }

        DataPrinter.print("AgentMonitoringScheduler cancelled status " + isCancelled);
        return isCancelled;
    }

    /**
     * Tasks are cancelled before the executors are shut down; shutdown stops new submissions but
     * does not wait for running tasks to finish.
     */
    public void shutDownScheduler() {
        cancelScheduledAgentMonitoringMessage();
        // Both executors are assigned together in initSchedulerDetails, so this one check stands
        // for both.
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
            singleThreadExecutorService.shutdown();
        }
    }

    /**
     * Calling this again re-reads the file and replaces both static executors with new ones.
     */
    public void initSchedulerDetails() {
        boolean initWithDefault = false;

        // Records whether the defaults were built here, so an empty file resets an existing map to
        // defaults but does not rebuild a map just created.
        if (schedulerPropertiesMap == null) {
            initWithDefault = true;
            schedulerPropertiesMap = constructDefaultconfigurationMap();
        }

        logSchedulerInformation(Level.FINEST, "Before Scheduler Initialization");

        Properties props = CpiMonitoringUtils.getPropertyFile("CpiAgentScheduler.properties");
        if (props.isEmpty() && props.size() <= 0) {
            if (!initWithDefault) {
                schedulerPropertiesMap = constructDefaultconfigurationMap();
            }
        } else {
            Map<String, String> schPropsMap = CpiMonitoringUtils.getPropertiesAsMap(props);
            DataPrinter.printMap(schPropsMap,
                                 "%%%%%%%%%%%%%%%%%%%%%%% File Properties %%%%%%%%%%%%%%%%%%%%%%%"
                    ,
                                 "%%%%%%%%%%%%%%%%%%%%%%% File Properties %%%%%%%%%%%%%%%%%%%%%%%"
            );
            // File entries overwrite defaults with the same key and add any new keys, while
            // defaults for keys missing from the file remain.
            schedulerPropertiesMap.putAll(schPropsMap);
        }

        logSchedulerInformation(Level.FINEST, "After Scheduler Initialization");

        String schDelay = schedulerPropertiesMap.get("MSG_SCHDLR_INITIAL_DELAY");
        String schInterval = schedulerPropertiesMap.get("MSG_SCHDLR_INTERVAL");
        String schTimeUnits = schedulerPropertiesMap.get("MSG_SCHDLR_TIME_UNITS");
        String schPoolCount = schedulerPropertiesMap.get("MSG_SCHDLR_THREAD_POOL_CNT");
        String purgeSchInterval = schedulerPropertiesMap.get("PURGE_MSG_SCHDLR_INTERVAL");
        String purgeSchTimeUnits = schedulerPropertiesMap.get("PURGE_MSG_SCHDLR_TIME_UNITS");
        String msgStatusPublishIterationCount =
            schedulerPropertiesMap.get("MSG_STATUS_PUBLISH_ITERATION_COUNT");

        // Parsing throws on any bad value: a non-numeric string gives NumberFormatException, and a
        // unit name that is not exactly a TimeUnit constant such as "MINUTES" gives
        // IllegalArgumentException.
        schedulerInitialDelay = Long.valueOf(schDelay);
        schedulerInterval = Long.valueOf(schInterval);
        schedulerTimeUnits = TimeUnit.valueOf(schTimeUnits);
        schedulerThreadPoolCount = Integer.parseInt(schPoolCount);
        purgeSchedulerInterval = Long.valueOf(purgeSchInterval);
        purgeSchedulerTimeUnits = TimeUnit.valueOf(purgeSchTimeUnits);
        produceMsgIntervalCount = Integer.parseInt(msgStatusPublishIterationCount);

        // A negative pool count makes this throw IllegalArgumentException.
        scheduledExecutorService = Executors.newScheduledThreadPool(schedulerThreadPoolCount);
        singleThreadExecutorService = Executors.newSingleThreadScheduledExecutor();

        logSchedulerInformation(Level.INFO, null);
    }

    public CpiMessage getProducedMonitorMessage() {
        return this.cpiMsg;
    }

    /**
     * Returns the updater stored by whichever scheduling method ran last, or null if neither has
     * run.
     */
    public AgentStatusUpdater getConsumedStatusUpdater() {
        return this.agentStatusUpdater;
    }

    /**
     * Builds a new map on each call; PURGE_INTERVAL, PURGE_TIME_UNITS and MSG_MISS_INTERVAL_LIMIT
     * are not parsed in this class and only reach callers through getSchedulerConfiguration.
     */
    private Map<String, String> constructDefaultconfigurationMap() {

        // Defaults used unless overridden by the scheduler properties file
        Map<String, String> schPropsMap = new HashMap<String, String>();

        schPropsMap.put("MSG_SCHDLR_INITIAL_DELAY",
                        String.valueOf(CpiMonitoringConstants.DEFAULT_SCH_INIT_DELAY));

        schPropsMap.put("MSG_SCHDLR_INTERVAL",
                        String.valueOf(CpiMonitoringConstants.DEFAULT_SCH_INTERVAL));
        schPropsMap.put("MSG_SCHDLR_TIME_UNITS",
                        String.valueOf(CpiMonitoringConstants.DEFAULT_SCH_TIME_UNITS));
        schPropsMap.put("MSG_SCHDLR_THREAD_POOL_CNT",
                        String.valueOf(CpiMonitoringConstants.DEFAULT_SCH_THREAD_POOL));
        schPropsMap.put("PURGE_MSG_SCHDLR_INTERVAL",
                        String.valueOf(CpiMonitoringConstants.DEFAULT_SCH_PURGE_INTERVAL));
        schPropsMap.put("PURGE_MSG_SCHDLR_TIME_UNITS",
                        String.valueOf(CpiMonitoringConstants.DEFAULT_SCH_PURGE_TIME_UNITS));
        schPropsMap.put("MSG_STATUS_PUBLISH_ITERATION_COUNT",
                        String.valueOf(CpiMonitoringConstants.DEFAULT_MSG_PUBLISH_ITERATION_COUNT));
        schPropsMap.put("PURGE_INTERVAL",
                        String.valueOf(CpiMonitoringConstants.DEFAULT_PURGE_INTERVAL));
        schPropsMap.put("PURGE_TIME_UNITS",
                        String.valueOf(CpiMonitoringConstants.DEFAULT_PURGE_TIME_UNITS));
        schPropsMap.put("MSG_MISS_INTERVAL_LIMIT",
                        String.valueOf(CpiMonitoringConstants.DEFAULT_MSG_MISS_INTERVAL_LIMIT));
        return schPropsMap;
    }

    private void logSchedulerInformation(Level logLevel, String comment) {
        StringBuilder stringBuilder = new StringBuilder();
        // HashMap iteration order is unspecified, so the key=value pairs may appear in any order.
        for (Map.Entry<String, String> mapEntry : schedulerPropertiesMap.entrySet()) {
            stringBuilder.append(mapEntry.getKey() + "=" + mapEntry.getValue() + " ");
        }

        // A null comment is used for the final INFO summary, while the FINEST calls prefix the
        // given text instead.
        if (comment == null) {
            comment = "AgentMonitoringScheduler initiated with properties " + stringBuilder;
        } else {
            comment = comment.concat(" ").concat(stringBuilder.toString());
        }
        Logger.getLogger(AgentMonitoringScheduler.class.getName()).log(logLevel, comment);
    }


}
