package se.zenlemex.pulsar.module.boot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootUtil {
    private static BootUtil singleton;

    /**
     * Lazy creation with no locking; calls from two threads at once may create two instances.
     */
    public static BootUtil getInstance() {
        if (singleton == null) {
            singleton = new BootUtil();
        }
        return singleton;
    }

    BootUtil() {
    }

    private static final Logger logger = LoggerFactory.getLogger(BootUtil.class);

    /**
     * The marker is created on the first call, so only the first call in an installation's data
     * area returns true. If creating it fails, every later call returns true again.
     */
    public boolean isFreshInstall(BundleContext i_bundleContext) {
        //If no file install.marker, then it's a fresh install.
        //If file is missing, create file and return true, else return false.
        File l_installMarker = i_bundleContext.getDataFile("install.marker");
        if (!l_installMarker.exists()) {
            try {
                new FileOutputStream(l_installMarker).close();
            } catch (IOException e) {
                logger.warn("[isFreshInstall] couldn't save install marker file", e);
            }
            return true;
        }
        return false;
    }

    public static boolean isBooleanPropertyTrue(BundleContext i_bundleContext, String i_property) {
        String l_property = i_bundleContext.getProperty(i_property);
        // Trim to tolerate surrounding white space in the value.
        return (l_property != null
                && l_property.trim().equalsIgnoreCase("true"));

    }

}
