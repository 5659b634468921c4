/*
 * Starts one agent for the whole class, with a scheduler interval of 1 and a custom property whose
 * value holds a quote and a backslash, then reads the heartbeats that MonitoringResource collects
 * for that agent. spanOfNextThreeHeartbeats polls that list and measures how long three heartbeats
 * take, and the first test uses this to follow the interval before and after the scheduler file
 * changes. The other tests read agent and group health through the factory's status provider and
 * updater and the in-memory data handler, which are fetched through getInstance calls rather than
 * created per test.
 */
package oracle.cloud.cpi.agent.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.cloud.cpi.agent.OicTestRig;
import oracle.cloud.cpi.agent.monitor.api.AgentStatusFactory;
import oracle.cloud.cpi.agent.monitor.api.AgentStatusProvider;
import oracle.cloud.cpi.agent.monitor.api.AgentStatusUpdater;
import oracle.cloud.cpi.agent.monitor.message.AgentPropertiesData;
import oracle.cloud.cpi.agent.monitor.inmemory.AgentMonitoringDataHandler;
import oracle.cloud.cpi.agent.monitor.inmemory.AgentMonitoringDataHandlerFactory;
import oracle.cloud.cpi.agent.monitor.task.AgentMonitorSchedulerConfigTask;
import oracle.cloud.cpi.agent.monitor.util.CpiMonitoringUtils;
import oracle.cloud.cpi.common.util.CompressionUtil;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.oic.MonitoringResource;

/**
 * Heartbeat monitoring and the agent status for the cloud.
 */
public class HeartbeatMonitoringTest {

    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    private static Path schedulerFile;

    @BeforeClass
    public static void start() throws Exception {
        Path config = Files.createDirectories(DIR.getRoot().toPath().resolve("agenthome/agent/config"));
        // With an interval of 1, heartbeats are expected roughly 1000 ms apart, which is what the
        // 1500 to 2500 ms window below is built on.
        schedulerFile = Files.write(config.resolve("CpiAgentScheduler.properties"),
                                    "MSG_SCHDLR_INTERVAL=1\n".getBytes(StandardCharsets.ISO_8859_1));
        // The Java literal gives the value pu"ne\x, so the heartbeat JSON must escape both the
        // quote and the backslash to stay parseable.
        OicTestRig.startAgent(DIR.getRoot().toPath(), "CUST_PROP_site=pu\"ne\\x");
    }

    @Test
    public void heartbeatEveryIntervalOfTheSchedulerFile() throws Exception {
        // Three heartbeats span two intervals: 2 × 1000 ms = 2000 ms, checked with 500 ms of slack
        // either way.
        long span = spanOfNextThreeHeartbeats(System.currentTimeMillis());
        assertTrue(String.valueOf(span), span > 1500 && span < 2500);
        String heartbeat = MonitoringResource.lastHeartbeats(OicTestRig.GROUP, OicTestRig.INSTANCE).get(0);
        assertTrue(heartbeat, heartbeat.contains("\"agentInstanceId\":\"agent-1\""));
        assertTrue(heartbeat, heartbeat.contains("\"agentGroupId\":\"GROUP1\""));
        // readTree undoes the JSON escapes, so the value only comes back as pu"ne\x if it was
        // escaped correctly when the heartbeat was written.
        assertEquals("pu\"ne\\x", new ObjectMapper().readTree(heartbeat)
            .at("/agentCustomProperties/customPropertiesMap/CUST_PROP_site").asText());

        // the file watcher's runs (every 12 hours) see the new interval and reschedule the heartbeat with it
        AgentMonitorSchedulerConfigTask watcher = new AgentMonitorSchedulerConfigTask("SCHEDULE");
        // The run before the file changes gives the watcher a state to compare against.
        watcher.run();
        Files.write(schedulerFile, "MSG_SCHDLR_INTERVAL=2\n".getBytes(StandardCharsets.ISO_8859_1));
        // Moves the modification time 5 s ahead so that it differs from the time the first run
        // saw, even where timestamps have only one-second precision.
        schedulerFile.toFile().setLastModified(System.currentTimeMillis() + 5000);
        watcher.run();
        watcher.run();
        span = spanOfNextThreeHeartbeats(System.currentTimeMillis());
        // With interval 2 the same three heartbeats span 2 × 2000 ms = 4000 ms.
        assertTrue(String.valueOf(span), span > 3500 && span < 4500);
    }

    @Test
    public void statusActiveForTheAgentSendingHeartbeatsInactiveForASilentOne() throws Exception {
        // An after value of 0 accepts any three heartbeats, so this only waits until the agent has
        // sent three.
        spanOfNextThreeHeartbeats(0);
        AgentMonitoringDataHandler handler = AgentMonitoringDataHandlerFactory.getInstance().getAgentMonitoringDataHandler();
        assertFalse(handler.getAgentData(OicTestRig.GROUP, OicTestRig.INSTANCE).getAgentDataMetricsColl().isEmpty());
        // agent-2 never sent a heartbeat, so the handler has no data for it, yet the status query
        // below still answers INACTIVE for it.
        assertNull(handler.getAgentData(OicTestRig.GROUP, "agent-2"));
        assertEquals("ACTIVE", status(OicTestRig.INSTANCE));
        assertEquals("INACTIVE", status("agent-2"));
    }

    @Test
    public void statusBuiltByTwoThreadsAtOnceStaysWhole() throws Exception {
        AgentStatusUpdater updater = AgentStatusFactory.getInstance().createAgentStatusUpdater();
        // Each of the 300 rounds builds the status, uncompresses it and parses it. A status that
        // came out mixed from the two threads would throw here, and Future.get would then rethrow
        // that failure.
        Callable<Void> build = () -> {
            for (int i = 0; i < 300; i++) {
                // ISO-8859-1 maps each char to exactly one byte, which is how the compressed
                // status is turned back into bytes for CompressionUtil.
                byte[] status = updater.createAgentStatus().getBytes(StandardCharsets.ISO_8859_1);
                new ObjectMapper().readValue(CompressionUtil.uncompress(status), AgentPropertiesData.class);
            }
            return null;
        };
        ExecutorService threads = Executors.newFixedThreadPool(2);
        List<Future<Void>> runs = new ArrayList<>();
        runs.add(threads.submit(build));
        runs.add(threads.submit(build));
        // shutdown only stops new submissions, so both tasks already submitted still run to the
        // end.
        threads.shutdown();
        for (Future<Void> run : runs) {
            // get waits for the task and wraps any exception it threw in an ExecutionException,
            // which fails the test.
            run.get();
        }
    }

    @Test
    public void groupStaysActiveWhileOneOfItsAgentsIsActive() {
        AgentStatusUpdater updater = AgentStatusFactory.getInstance().createAgentStatusUpdater();
        AgentStatusProvider provider = AgentStatusFactory.getInstance().createAgentStatusProvider();
        updater.updateAgentStatus(new AgentPropertiesData("a1", "GROUP5"));
        updater.updateAgentStatus(new AgentPropertiesData("a2", "GROUP5"));
        // getAgentMetrics is called before each group query, and each assertion reads the group
        // status only after that call.
        provider.getAgentMetrics();
        assertEquals("ACTIVE", provider.getMonitoringMetricsByAgentDefinition("GROUP5"));
        AgentMonitoringDataHandler handler = AgentMonitoringDataHandlerFactory.getInstance().getAgentMonitoringDataHandler();
        // peek gives the head entry of a2's metrics. Moving its receive time 60 s into the past
        // makes a2 look silent, yet the group must stay ACTIVE because a1 is still fresh.
        handler.getAgentData("GROUP5", "a2").getAgentDataMetricsColl().peek()
            .setLastHealthMessageReceivedByIcsAt(System.currentTimeMillis() - 60000);
        provider.getAgentMetrics();
        assertEquals("ACTIVE", provider.getMonitoringMetricsByAgentDefinition("GROUP5"));
    }

    @Test
    public void monitoringChannelAndTimeUnitsAsGiven() throws Exception {
        assertEquals("MY_CHANNEL", new AgentMonitoringMessageProducer(null, "MY_CHANNEL").getDestinationName());
        assertEquals("MY_CHANNEL", new AgentMonitoringMessageConsumer(null, "MY_CHANNEL").getDestinationName());
        // 5000 µs converts to 5 ms, and a 3 ms timestamp difference converts to 3000 µs.
        assertEquals(5, CpiMonitoringUtils.convertSchedulerUnitIntervalToMillis(5000, TimeUnit.MICROSECONDS));
        assertEquals(3000, CpiMonitoringUtils.convertTimstampDifferenceToSchedulerUnits(3L, TimeUnit.MICROSECONDS));
    }

    /**
     * Builds the group and instance parameters the provider expects and returns only the
     * healthStatus entry of its answer.
     */
    private static String status(String instance) {
        Map<String, String> params = new HashMap<>();
        params.put("agentGroupId", OicTestRig.GROUP);
        params.put("agentInstanceId", instance);
        return AgentStatusFactory.getInstance().createAgentStatusProvider().getMonitoringMetricsByAgent(params)
            .get("healthStatus");
    }

    /** Waits for three heartbeats sent after a time and answers the time between the first and the third. */
    private static long spanOfNextThreeHeartbeats(long after) throws Exception {
        // Gives up after 15 s, checking the list every 200 ms.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            List<String> heartbeats = MonitoringResource.lastHeartbeats(OicTestRig.GROUP, OicTestRig.INSTANCE);
            long[] times = new long[3];
            // With fewer than three heartbeats the unfilled slots stay 0, so times[2] is 0 and the
            // check below fails for any after value of 0 or more.
            for (int i = 0; i < 3 && i < heartbeats.size(); i++) {
                times[i] = Long.parseLong(new ObjectMapper().readTree(heartbeats.get(i)).get("timestamp").asText());
            }
            // The span is taken as times[0] - times[2], and the callers expect it to be positive,
            // so index 0 holds the newest heartbeat and times[2] the oldest of the three.
            // Requiring the oldest to be later than after therefore means all three were sent
            // after that time.
            if (times[2] > after) {
                return times[0] - times[2];
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no three heartbeats within 15 s");
    }
}
