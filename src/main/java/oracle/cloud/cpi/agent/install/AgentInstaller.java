package oracle.cloud.cpi.agent.install;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cloud.cpi.agent.util.CpiConfigEnum;
import oracle.cloud.cpi.agent.util.CpiUtils;

/**
 * Prepares the agent home: settings under agent/config, the key store under agent/cert, the data home. Loaded by
 * the agent loader by reflection.
 */
public class AgentInstaller {

    private static final Logger LOGGER = Logger.getLogger(AgentInstaller.class.getName());
    /**
     * Read once when the class loads, so a later change of the keystorePassword setting does not
     * reach this class.
     */
    private static final char[] KEYSTORE_PASSWORD = CpiUtils.getKeystorePassword().toCharArray();

    /**
     * @return true on a first install (no key store yet): then the key store is created and the OIC credentials of
     *         the settings go into the credential store; false on a restart
     */
    public Boolean createAgentEnvironment() throws Exception {
        Path home = Paths.get(CpiUtils.getAgentHome());
        Path keystore = home.resolve("agent").resolve("cert").resolve("keystore.jks");
        Path settings = CpiConfigEnum.INSTANCE.getConfigFile();
        // The settings must exist before anything is created, because they supply the OIC
        // credentials stored on a first install.
        if (!Files.exists(settings)) {
            throw new RuntimeException("Agent settings " + settings + " not found. Agent Installation Failed !!!");
        }
        // The data home is created on every start, before the restart check, so a restart also
        // restores a deleted data folder.
        Files.createDirectories(Paths.get(CpiUtils.getAgentDataHome()));
        // The key store file is what marks an install as done. Deleting it makes the next start a
        // first install again.
        if (Files.exists(keystore)) {
            LOGGER.log(Level.INFO, "Agent environment found in {0}.", home);
            return Boolean.FALSE;
        }
        LOGGER.log(Level.INFO, "Installing agent environment in {0}.", home);
        Files.createDirectories(keystore.getParent());
        KeyStore store = KeyStore.getInstance("JKS");
        // Loading from a null stream gives an empty key store.
        store.load(null, KEYSTORE_PASSWORD);
        try (OutputStream out = Files.newOutputStream(keystore)) {
            store.store(out, KEYSTORE_PASSWORD);
        }
        // This runs after the key store is written. If it throws, the next start finds the key
        // store and returns false without storing the credentials.
        CpiUtils.initializeCredentialStore(CpiUtils.getICSCredentials());
        return Boolean.TRUE;
    }
}
