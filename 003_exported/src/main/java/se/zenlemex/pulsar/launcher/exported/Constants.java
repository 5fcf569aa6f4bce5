package se.zenlemex.pulsar.launcher.exported;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {

	private static final Logger logger = LoggerFactory.getLogger(Constants.class);
	
	/**
	 * URL protocol for Pulsar packages
	 */
	public static final String PULSARPACK_URLPROTOCOL = "pulsarpack";
	/**
	 * File extension for Pulsar links
	 */
	public static final String PULSARLINK_EXT = ".pulsarlink";
	/**
	 * File extension for Pulsar packages
	 */
	public static final String PULSAR_EXT = ".pulsar";
	
	/**
	 * The relative path to the log config file
	 */
	public static final String LOGBACK_CONFIG_FILE = "conf/logback.xml";
	
	/**
	 * The property that contains the Pulsar root dir
	 */
	public static final String PULSAR_ROOT_DIR_PROPERTY = "pulsar.root.dir"; 
	
	/**
	 * Flag property to indicate if this is started from from prepackaged dir
	 */
	public static final String PULSAR_STARTED_FROM_JAR_PROPERTY = "pulsar.isStartedFromPackage";
	/**
	 * Property that will point out the JAR used to start the framework. 
	 */
	public static final String PULSAR_START_JAR_PROPERTY = "pulsar.startJar";
	
	/**
	 * Framework properties with a fixed type and default value, read through a BundleContext.
	 */
	public static enum StandardProperties {
		/**
		 * Default start level for targets
		 */
		PULSAR_TARGET_START_LEVEL("pulsar.deploy.target.startlevel",PropertyType.INTEGER, 999),
		/**
		 * Default start level for the automatically defined profile
		 */
		PULSAR_NONPROFILE_START_LEVEL("pulsar.deploy.nonprofile.startlevel",PropertyType.INTEGER, 100),
		NO_PROFILE_DEPLOY("se.zenlemex.pulsar.launcher.noprofiledeploy",PropertyType.BOOLEAN, false);
		
		public String propertyName;
		PropertyType propertyType;
		public Object defaultValue;
		
		enum PropertyType {
			INTEGER,
			STRING,
			BOOLEAN
		}
		
		StandardProperties(String i_propertyName, PropertyType i_propertyType, Object i_defaultValue) {
			propertyName = i_propertyName;
			propertyType = i_propertyType;
			defaultValue = i_defaultValue;
		}
		
		@SuppressWarnings("unchecked")
		public <T> T getStandardProperty(BundleContext i_bundleContext) {
			String l_propertyValue = i_bundleContext.getProperty(propertyName);
			if (l_propertyValue != null) {
				switch (propertyType) {
				case INTEGER:
					try {
						return (T)Integer.valueOf(l_propertyValue);
					} catch (NumberFormatException e) {
						// An unparsable integer logs a warning and falls back to the default
						// instead of failing startup.
						logger.warn("[getStandardProperty] value {} for property {} could not be parsed as integer, using default {}", new Object[]{l_propertyValue, propertyName, defaultValue});
						return (T)defaultValue;
					}
				case BOOLEAN:
					
					// Boolean.valueOf yields true only for "true" in any case; any other text,
					// even a typo, gives false rather than falling back to the default.
					return (T)Boolean.valueOf(l_propertyValue);
				case STRING:
					return (T)l_propertyValue;
				}
				// Reached only if a new PropertyType is added without a matching case here.
				throw new IllegalStateException("Property type not supported: " + propertyType);
			}
			// A property absent from the framework and system properties returns the enum's
			// default value unchanged.
			return (T)defaultValue;
		}
	}	
}
