/*
 * Holds shared launcher constants: a URL protocol name, file extensions, a logback config path and
 * system property names. It also defines an enum of typed launcher settings, each read from an
 * OSGi BundleContext by name, converted according to its declared type, and replaced by a built-in
 * default when the property is unset or, for integers, unparseable.
 */
package se.zenlemex.pulsar.launcher.exported;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants
{
   private static final Logger logger = LoggerFactory.getLogger(Constants.class);


   public final static String PULSARPACK_URLPROTOCOL = "pulsarpack";

   public final static String PULSARLINK_EXT = ".pulsarlink";// .pulsarlink files
   public final static String PULSAR_EXT = ".pulsar";// .pulsar files

   public final static String LOGBACK_CONFIG_FILE = "conf/logback.xml";
   public final static String PULSAR_ROOT_DIR_PROPERTY = "pulsar.root.dir";   // the root directory of pulsar
   public final static String PULSAR_STARTED_FROM_JAR_PROPERTY = "pulsar.isStartedFromPackage";   // if pulsar.root.dir is set to a packed (.jar) instance
   public final static String PULSAR_START_JAR_PROPERTY = "pulsar.startJar";    // how pulsar was started

   public enum StandardProperties
   {
      PULSAR_TARGET_START_LEVEL("pulsar.deploy.target.startlevel", PropertyType.INTEGER, 999),
      PULSAR_NONPROFILE_START_LEVEL("pulsar.deploy.nonprofile.startlevel", PropertyType.INTEGER, 100),
      NO_PROFILE_DEPLOY("se.zenlemex.pulsar.launcher.noprofiledeploy", PropertyType.BOOLEAN, false),
      NO_BROWSER("se.zenlemex.pulsar.launcher.nobrowser", PropertyType.BOOLEAN, false);

      public String propertyName;
      PropertyType propertyType;
      public Object defaultValue;

      enum PropertyType
      {
         INTEGER, STRING, BOOLEAN
      }

      StandardProperties(String i_propertyName, PropertyType i_propertyType, Object i_defaultValue)
      {
         propertyName = i_propertyName;
         propertyType = i_propertyType;
         defaultValue = i_defaultValue;
      }

      /**
       * The return type T is chosen by the caller and filled by an unchecked cast, so callers must
       * ask for the matching type, such as Integer for INTEGER entries or Boolean for BOOLEAN
       * ones; a mismatch fails with ClassCastException where the result is assigned.
       */
      public <T extends Object> T getStandardProperty(BundleContext i_bundleContext)
      {
         String l_propertyValue = i_bundleContext.getProperty(propertyName);
         if (l_propertyValue != null)
         {
            switch (propertyType)
            {
            case INTEGER:
               try
               {
                  // A value such as "abc" throws here, so PULSAR_TARGET_START_LEVEL would fall
                  // back to 999.
                  return (T) Integer.valueOf(l_propertyValue);
               }
               catch (NumberFormatException e)
               {
                  logger.warn("[getStandardProperty] value {} for property {} could not be parsed as integer, using default {}", new Object[] { l_propertyValue, propertyName, defaultValue });
                  return (T) defaultValue;
               }

            case BOOLEAN:
               // Only "true", in any letter case, yields true; any other text, such as "yes",
               // yields false rather than the default.
               return (T) Boolean.valueOf(l_propertyValue);

            case STRING:
               return (T) l_propertyValue;

            default:
               throw new IllegalStateException("Property type not supported: " + propertyType);
            }
         }
         // Reached when the context has no value for the property name.
         return (T) defaultValue;
      }
   }

}
