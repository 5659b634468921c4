/*
 * Holds the shared constants for agent monitoring. These are default scheduler amounts, each
 * paired with its TimeUnit, message priorities and lifetime, configuration key names, and the
 * names and values used in status text and instance counts. The utilities look up the scheduler
 * keys in the scheduler configuration map. They use the prefix, unit and count constants to filter
 * custom properties, format free disk space and label instance counts.
 */
package oracle.cloud.cpi.agent.monitor.util;

import java.util.concurrent.TimeUnit;

public class CpiMonitoringConstants {
	
	/**
	 * Each default amount means something only with its paired TimeUnit constant: 15 with SECONDS
	 * is a 15-second interval, and 2 with HOURS is a two-hour purge interval.
	 */
	public final static long    DEFAULT_SCH_INIT_DELAY = 0L;
	public final static long    DEFAULT_SCH_INTERVAL = 15L;
	public final static TimeUnit DEFAULT_SCH_TIME_UNITS = TimeUnit.SECONDS;
	public final static int    DEFAULT_SCH_THREAD_POOL = 1;
	public final static long    DEFAULT_SCH_PURGE_INTERVAL = 2L;
	public final static TimeUnit DEFAULT_SCH_PURGE_TIME_UNITS = TimeUnit.HOURS;
	public final static int     DEFAULT_PURGE_INTERVAL = 10;
	public final static TimeUnit DEFAULT_PURGE_TIME_UNITS = TimeUnit.MINUTES;
	public final static int     DEFAULT_MSG_PUBLISH_ITERATION_COUNT = 1;
	public final static int     DEFAULT_MSG_MISS_INTERVAL_LIMIT = 3;
	public final static long    DEFAULT_FILE_SCH_INTERVAL = 12L; //in hours 
	public final static TimeUnit DEFAULT_FILE_SCH_TIME_UNITS = TimeUnit.HOURS;
	
	/**
	 * Error messages get the higher of the two priority numbers.
	 */
	public final static int		HEALTH_MESSAGE_PRIORITY = 2;
	public final static int		ERROR_MESSAGE_PRIORITY = 9;
	/**
	 * 10 * 1000 gives 10,000 milliseconds, which is ten seconds; the long literal keeps the
	 * product in long arithmetic.
	 */
	public final static long	TIME_TO_LIVE_IN_MILLIS = 10*1000L;
	
	public final static String AGENT_ID = "AGENT_ID";
	public final static String HEALTH_QUEUE = "CPI_MONITORING_CHANNEL";
	/**
	 * MSG_SCHDLR_INTERVAL and MSG_SCHDLR_TIME_UNITS are keys read from the scheduler configuration
	 * map to derive the default message time to live.
	 */
	public final static String MSG_SCHDLR_INITIAL_DELAY = "MSG_SCHDLR_INITIAL_DELAY";
	public final static String MSG_SCHDLR_INTERVAL = "MSG_SCHDLR_INTERVAL";
	public final static String MSG_SCHDLR_TIME_UNITS = "MSG_SCHDLR_TIME_UNITS";
	public final static String MSG_SCHDLR_THREAD_POOL_CNT = "MSG_SCHDLR_THREAD_POOL_CNT";
	public final static String PURGE_MSG_SCHDLR_INTERVAL = "PURGE_MSG_SCHDLR_INTERVAL";
	public final static String PURGE_MSG_SCHDLR_TIME_UNITS = "PURGE_MSG_SCHDLR_TIME_UNITS";
	public final static String PURGE_INTERVAL = "PURGE_INTERVAL";
	public final static String PURGE_TIME_UNITS = "PURGE_TIME_UNITS";
	public final static String MSG_MISS_INTERVAL_LIMIT = "MSG_MISS_INTERVAL_LIMIT";
	public final static String MSG_STATUS_PUBLISH_ITERATION_COUNT = "MSG_STATUS_PUBLISH_ITERATION_COUNT";
	public static final String PURGE_METRICS = "PURGE";
	public static final String SCHEDULE_METRICS = "SCHEDULE";
	public static final String STATUS_METRICS = "STATUS";
	public static final String STATUS_ACTIVE = "ACTIVE";
	/**
	 * Status conversion tests only for this value, ignoring case; any other non-null status counts
	 * as active or available.
	 */
	public static final String STATUS_INACTIVE = "INACTIVE";

	public static final String AGENT_INSTANCE_ID = "agentInstanceId";
	public static final String AGENT_GROUP_ID = "agentGroupId";
	public static final String AGENT_UUID = "agentUuid";
	public static final String AGENT_MESSAGE_TIMESTAMP = "timestamp";
	public static final String AGENT_SCHDLR_CONFIG_FILE_NAME = "CpiAgentScheduler.properties";
	/**
	 * Only properties whose keys start with this prefix, case-sensitively, are kept as custom
	 * properties.
	 */
	public static final String AGENT_CUSTOM_PROP_PREFIX = "CUST_PROP";
	public static final String DELIMITER_SPACE = " ";
	/**
	 * Appended after DELIMITER_SPACE to the whole-gigabyte free-space figure, giving text such as
	 * "5 GB".
	 */
	public static final String CAPACITY_UNITS = "GB";
	/**
	 * Keys of the map that reports total and active instance counts for one agent group.
	 */
	public static final String TOTAL_INST_CNT = "TOTAL_COUNT";
	public static final String ACTIVE_INST_CNT = "ACTIVE_COUNT";

	
}
