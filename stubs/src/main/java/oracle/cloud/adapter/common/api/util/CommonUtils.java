/* Stand-in for the OIC adapter common utilities (oracle.cloud.adapter.common.api.util.CommonUtils), written from this project's callers. */
package oracle.cloud.adapter.common.api.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CommonUtils {

    private static final Logger LOGGER = Logger.getLogger(CommonUtils.class.getName());

    private CommonUtils() {
    }

    /** True for null, empty or blank. */
    public static boolean isNull(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The directory {@code <java.io.tmpdir>/ics/<sub>}, created if needed; null if it cannot be created. */
    public static File getICSTmpDir(String sub) {
        File dir = new File(System.getProperty("java.io.tmpdir"), "ics");
        if (!isNull(sub)) {
            dir = new File(dir, getValidString(sub));
        }
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            LOGGER.log(Level.WARNING, "Cannot create temporary directory {0}", dir);
            return null;
        }
        return dir;
    }

    /**
     * The given file name or path, checked for use in file operations.
     *
     * @throws IllegalArgumentException for null, a control character or a ".." path element
     */
    public static String getValidString(String value) {
        if (value == null) {
            throw new IllegalArgumentException("null is not a valid name");
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                throw new IllegalArgumentException("Control character in name: " + value);
            }
        }
        for (String element : value.split("[/\\\\]")) {
            if (element.equals("..")) {
                throw new IllegalArgumentException("Parent directory reference in name: " + value);
            }
        }
        return value;
    }
}
