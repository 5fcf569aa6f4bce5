/*
 * Holds launcher-wide names (the pulsarpack URL protocol, file suffixes, system property keys) and
 * an enum of standard configuration properties, each pairing a property key with a value type and
 * a default. getStandardProperty reads the raw string from the bundle context and converts it
 * according to the type. It falls back to the default when the key is unset or an integer fails to
 * parse. The caller chooses the result type through the generic parameter, so a mismatch surfaces
 * only as a ClassCastException where the result is assigned.
 */
package se.zenlemex.pulsar.launcher.exported;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants 
{
    /**
     * Used only by getStandardProperty, to report integer values that fail to parse.
     */
    private final static Logger logger = LoggerFactory.getLogger(Constants.class);
    
    // properties and other stuff
    public static final String PULSARPACK_URLPROTOCOL   = "pulsarpack";
    /**
     * The repository scan matches these suffixes with endsWith: each .pulsar file becomes a
     * pulsarpack URI, and each .pulsarlink file holds a repository reference on its first line.
     */
    public static final String PULSARLINK_EXT           = ".pulsarlink";
    public static final String PULSAR_EXT               = ".pulsar";
    public static final String LOGBACK_CONFIG_FILE      = "conf/logback.xml";
    public static final String PULSAR_ROOT_DIR_PROPERTY = "pulsar.root.dir";
    public static final String PULSAR_REPOSITORY_DIR_PROPERTY = "pulsar.repository.dir";
    public static final String PULSAR_STARTED_FROM_JAR_PROPERTY = "pulsar.isStartedFromPackage";
    public static final String PULSAR_START_JAR_PROPERTY = "pulsar.startJar";
	    
    /**
     * Pulsar standard properties, each with its property name, type and default value.
     */
    public static enum StandardProperties 
    {
    	/**
    	 * Each third argument must be an instance of the Java class matching its PropertyType
    	 * (Integer, Boolean or String) or null, because getStandardProperty returns the default
    	 * without converting it.
    	 */
    	RUNTIME_NAME("pulsar.runtime.name", PropertyType.STRING, "pulsar-runtime"),
    	RUNTIME_TEMPORARY("pulsar.runtime.temporary", PropertyType.BOOLEAN, false),
    	RUNTIME_TEMPORARY_DOE("pulsar.runtime.temporary.deleteOnExit", PropertyType.BOOLEAN, true),
    	TARGET_START_LEVEL("pulsar.start.target.startlevel", PropertyType.INTEGER, 999),
    	DEFAULT_START_LEVEL("pulsar.start.default.module.startlevel", PropertyType.INTEGER, 100),
    	START_MODULES("pulsar.start.modules", PropertyType.STRING, ""),
    	START_AND_EXIT("pulsar.start.and.exit", PropertyType.BOOLEAN, false),
    	UPGRADE_LAUNCHER("pulsar.start.upgrade.launcher", PropertyType.BOOLEAN, false),
    	UPGRADE_MODULES("pulsar.start.upgrade.modules", PropertyType.BOOLEAN, false),
    	DATADIR_NAME("pulsar.datadir.name", PropertyType.STRING, "data"),
    	DATADIR_TEMPORARY("pulsar.datadir.temporary", PropertyType.BOOLEAN, false),
    	DATADIR_TEMPORARY_DOE("pulsar.datadir.temporary.deleteOnExit", PropertyType.BOOLEAN, true),
    	NO_BROWSER("pulsar.adminconsole.nobrowser", PropertyType.BOOLEAN, false),
    	/**
    	 * CONFIG and LOGBACK default to null, so an unset key yields null rather than an empty
    	 * string.
    	 */
    	CONFIG("pulsar.config", PropertyType.STRING, null),
    	LOGBACK("logback.configurationFile", PropertyType.STRING, null),
    	COMMAND("pulsar.commandsupport.command", PropertyType.STRING, ""),
    	SCRIPT("pulsar.commandsupport.script", PropertyType.STRING, ""),
    	NOEXIT("pulsar.commandsupport.noexit", PropertyType.BOOLEAN, false);
    	
        /**
         * propertyName is the key looked up in the bundle context; defaultValue is returned as is
         * whenever that key is unset.
         */
        public String propertyName;
        /**
         * Selects which conversion getStandardProperty applies to the raw string.
         */
        PropertyType propertyType;
        public Object defaultValue;
        
        enum PropertyType
        {
        	INTEGER,
        	STRING,
        	BOOLEAN;
        }
        
    	StandardProperties(String i_propertyName, PropertyType i_propertyType, Object i_defaultValue)
    	{
            this.propertyName = i_propertyName;
            this.propertyType = i_propertyType;
            this.defaultValue = i_defaultValue;
    	}
    	
    	/**
    	 * Gets the standard (typed) property value from the bundle context properties
    	 * 
    	 * @param <T> Property type corresponding to the Java type according to enum property definition (currently Integer, String or Boolean only)
    	 * @param i_bundleContext BundleContext pointing to System Bundle (holding configuration properties)
    	 * @return the typed property value, or the default value if the property is unset (or not a valid integer)
    	 */
    	public <T> T getStandardProperty(BundleContext i_bundleContext)
    	{
    		String l_propertyValue = i_bundleContext.getProperty(propertyName);
    		if (l_propertyValue != null)
    		{
    			switch (propertyType)
    			{
					case INTEGER:
						try 
						{
							// For example "42" gives Integer 42, while " 42" (with a space) or
							// "4.2" throws and falls through to the default.
							return (T) Integer.valueOf(l_propertyValue);
						}
						catch (NumberFormatException nfe) 
						{
							logger.warn("[getStandardProperty] value {} for property {} could not be parsed as integer, using default {}", l_propertyValue, propertyName, defaultValue);
							return (T) defaultValue;
						}
					case BOOLEAN:
						// Boolean.valueOf gives true only for "true" in any letter case; "yes" or
						// "1" give false rather than the default.
						return (T) Boolean.valueOf(l_propertyValue);
					case STRING:
						return (T) l_propertyValue;
					default:
						// Reached only if a PropertyType constant has no case above.
						throw new IllegalStateException("Property type not supported: " + propertyType);
    			}
    		}
    		else
    		{
    			return (T) defaultValue;
    		}
    	}
    }
}
