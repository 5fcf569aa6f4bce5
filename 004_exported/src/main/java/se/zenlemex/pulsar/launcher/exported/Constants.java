/*
 * Holds shared launcher constants (a URL protocol name, file extensions, a logback config path and
 * system property keys) and an enum of launcher settings. Each setting carries a property name, a
 * value type and a default, and reads and converts its own value from an OSGi BundleContext.
 */
package se.zenlemex.pulsar.launcher.exported;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {
    /**
     * Used only by getStandardProperty, to warn when an integer value cannot be parsed.
     */
    private static final Logger logger = LoggerFactory.getLogger(Constants.class);

    public static final String PULSARPACK_URLPROTOCOL = "pulsarpack";
    public static final String PULSARLINK_EXT = ".pulsarlink";
    public static final String PULSAR_EXT = ".pulsar";
    public static final String LOGBACK_CONFIG_FILE = "conf/logback.xml";
    public static final String PULSAR_ROOT_DIR_PROPERTY = "pulsar.root.dir";
    public static final String PULSAR_REPOSITORY_DIR_PROPERTY = "pulsar.repository.dir";
    public static final String PULSAR_STARTED_FROM_JAR_PROPERTY = "pulsar.isStartedFromPackage";
    public static final String PULSAR_START_JAR_PROPERTY = "pulsar.startJar";

    /**
     * All standard properties should be defined centrally here.
     */
    public enum StandardProperties {
        PULSAR_TARGET_START_LEVEL("pulsar.deploy.target.startlevel", PropertyType.INTEGER, 999),
        PULSAR_NONPROFILE_START_LEVEL("pulsar.deploy.nonprofile.startlevel", PropertyType.INTEGER, 100),
        NO_PROFILE_DEPLOY("se.zenlemex.pulsar.launcher.noprofiledeploy", PropertyType.BOOLEAN, false),
        NO_BROWSER("se.zenlemex.pulsar.launcher.nobrowser", PropertyType.BOOLEAN, false),
        /**
         * The default is null, so reading CONFIG returns null when the property is unset.
         */
        CONFIG("se.zenlemex.pulsar.launcher.config", PropertyType.STRING, null);

        enum PropertyType {
            INTEGER, STRING, BOOLEAN;
        }

        public String propertyName;
        PropertyType propertyType;
        public Object defaultValue;

        StandardProperties(String i_propertyName, PropertyType i_propertyType, Object i_defaultValue) {
            propertyName = i_propertyName;
            propertyType = i_propertyType;
            defaultValue = i_defaultValue;
        }

        /**
         * The cast to T is unchecked, so callers must pick T to match propertyType (Integer,
         * Boolean or String), or a ClassCastException surfaces at the caller's assignment. A
         * property that is absent yields defaultValue.
         */
        public <T> T getStandardProperty(BundleContext i_bundleContext) {
            String l_propertyValue = i_bundleContext.getProperty(propertyName);
            if (l_propertyValue != null) {
                switch (propertyType) {
                    case INTEGER:
                        try {
                            // For example, "abc" for the target start level logs a warning and
                            // returns 999. Integer.valueOf does not trim, so " 5" also falls back
                            // to the default.
                            return (T) Integer.valueOf(l_propertyValue);
                        } catch (NumberFormatException e) {
                            logger.warn("[getStandardProperty] value {} for property {} could not be parsed as integer, using default {}", l_propertyValue, propertyName, defaultValue);
                            return (T) defaultValue;
                        }
                    case BOOLEAN:
                        // Only "true", in any letter case, gives true; other text such as "yes"
                        // gives false, not the default.
                        return (T) Boolean.valueOf(l_propertyValue);
                    case STRING:
                        return (T) l_propertyValue;
                    default:
                        // No current constant reaches this; it throws if a new PropertyType is
                        // added without a case here.
                        throw new IllegalStateException("Property type not supported: " + propertyType);
                }
            }
            return (T) defaultValue;
        }
    }
}
