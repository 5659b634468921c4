package oracle.cloud.cpi.agent.install;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;

import oracle.cloud.cpi.agent.ProxyCpiAgentLoader;
import oracle.cloud.cpi.agent.common.CpiConstants;
import oracle.cloud.cpi.agent.transport.util.AgentJerseyClientWrapper;
import oracle.cloud.cpi.agent.util.CpiUtils;

/**
 * Auto-upgrade: asks OIC which agent version it offers and, when that is newer than the installed one (setting
 * onPremiseAgentVersion), records it as the version to upgrade to and shuts the agent down for the upgrade. Loaded
 * by the agent loader by reflection.
 */
public class AgentPatcher {

    private static final Logger LOGGER = Logger.getLogger(AgentPatcher.class.getName());

    private static ScheduledExecutorService scheduler;

    /**
     * @param runOnce true to check once now; false to check now and then every upgradeInterval minutes
     */
    public static synchronized void runPatcher(boolean runOnce) {
        if (runOnce) {
            checkForUpgrade();
        } else if (scheduler == null) {
            long interval = Math.min(CpiConstants.CPI_AGENT_VERSION_CHECK_INTERVAL_CEILING, Long.parseLong(
                CpiUtils.getConfigurationProperty(CpiConstants.CPI_AGENT_VERSION_CHECK_PROP) == null
                    ? String.valueOf(CpiConstants.CPI_AGENT_VERSION_CHECK_INTERVAL)
                    : CpiUtils.getConfigurationProperty(CpiConstants.CPI_AGENT_VERSION_CHECK_PROP)));
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "CAgent-Patcher");
                t.setDaemon(true);
                return t;
            });
            scheduler.scheduleWithFixedDelay(AgentPatcher::checkForUpgrade, 0, interval, TimeUnit.MINUTES);
            LOGGER.log(Level.INFO, "Agent patcher checks for new versions every {0} minutes.", interval);
        }
    }

    private static void checkForUpgrade() {
        AgentJerseyClientWrapper wrapper = CpiUtils.createClientWrapper(CpiUtils.getAgentAppIdCredentials());
        try {
            String offered = wrapper.getClient()
                .target(CpiUtils.getAgentRestBaseURI() + "/version")
                .request(MediaType.TEXT_PLAIN).get(String.class).trim();
            String installed = CpiUtils.getConfigurationProperty(CpiConstants.CPI_AGENT_VERSION_PROP);
            LOGGER.log(Level.INFO, "Agent version {0} installed, {1} offered by OIC.", new Object[] {installed, offered});
            if (isNewer(offered, installed)) {
                Path file = CpiUtils.getUpgradedVersionFile();
                Files.createDirectories(file.getParent());
                Files.write(file, offered.getBytes(StandardCharsets.UTF_8));
                if (scheduler != null) {
                    scheduler.shutdown();
                }
                ProxyCpiAgentLoader.shutdownAgent();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Agent version check failed: {0}", e.getMessage());
        } finally {
            wrapper.close();
        }
    }

    /**
     * @return true when the dotted version offered is above the installed one (none installed counts as 0)
     */
    private static boolean isNewer(String offered, String installed) {
        String[] a = offered.split("\\.");
        String[] b = installed == null ? new String[] {"0"} : installed.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
