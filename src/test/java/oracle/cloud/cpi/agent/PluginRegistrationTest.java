package oracle.cloud.cpi.agent;

import static org.junit.Assert.assertTrue;

import oracle.cloud.connectivity.services.ApplicationTypesServiceImpl;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The deprecated registration model: the agent pushes its plugins to the cloud at start.
 */
public class PluginRegistrationTest {

    @ClassRule
    public static final TemporaryFolder DIR = new TemporaryFolder();

    @Test
    public void pluginsArePushedToTheCloud() throws Exception {
        // The jar must be in place before startAgent so that it is among the plugins pushed.
        OicTestRig.installSamplePlugin(DIR.getRoot().toPath());
        OicTestRig.startAgent(DIR.getRoot().toPath(), "useDeprecatedRegistrationModel=true");
        assertTrue(new ApplicationTypesServiceImpl().findApplicationTypeByName("Sample").isOnPremise());
    }
}
