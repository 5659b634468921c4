/* Stand-in for the OIC connectivity SDK's NLS helper (oracle.cloud.connectivity.services.util.NLSUtil), written from this project's callers. */
package oracle.cloud.connectivity.services.util;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.cloud.connectivity.services.AdapterRegistrationServiceImpl;
import oracle.cloud.connectivity.services.ApplicationTypesServiceImpl;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginConfig;

public final class NLSUtil {

    private static final Logger LOGGER = Logger.getLogger(NLSUtil.class.getName());
    private static final Pattern TOKEN = Pattern.compile("\\$\\{([^}]+)\\}");

    private NLSUtil() {
    }

    /**
     * Replaces {@code ${key}} tokens in the display name by the values of the plugin's resource bundle, looked
     * up in the plugin's jar (from the registry's deployment path) or else on the class path. Tokens without a
     * value are left as they are.
     */
    public static void convertNLSTokens(AdapterPluginConfig config) {
        String displayName = config.getDisplayName();
        String bundleName = config.getResourceBundle();
        if (displayName == null || bundleName == null || !TOKEN.matcher(displayName).find()) {
            return;
        }
        ResourceBundle bundle = null;
        String path = config.getAdapterName() == null ? null
                : new AdapterRegistrationServiceImpl(new ApplicationTypesServiceImpl())
                        .getAdapterDeploymentPaths().get(config.getAdapterName().toLowerCase());
        try {
            if (path != null) {
                URL jarUrl = ((JarURLConnection) new URL(path).openConnection()).getJarFileURL();
                try (URLClassLoader loader = new URLClassLoader(new URL[] {jarUrl}, null)) {
                    bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);
                }
            } else {
                bundle = ResourceBundle.getBundle(bundleName);
            }
        } catch (IOException | MissingResourceException | ClassCastException ex) {
            LOGGER.log(Level.FINE, "No resource bundle {0} for adapter {1}",
                    new Object[] {bundleName, config.getAdapterName()});
            return;
        }
        Matcher m = TOKEN.matcher(displayName);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            String value = bundle.containsKey(key) ? bundle.getString(key) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        config.setDisplayName(sb.toString());
    }
}
