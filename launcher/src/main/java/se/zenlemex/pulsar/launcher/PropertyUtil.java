/*
 * Helpers for launcher configuration built on java.util.Properties: loading from a URL, flattening
 * to a string map, merging with "+key" append entries, and reading boolean flags.
 */
package se.zenlemex.pulsar.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtil {

    private final static Logger logger = LoggerFactory.getLogger(PropertyUtil.class);

    /**
     * Always returns a Properties object: empty when the URL is null, and holding whatever was
     * read before the failure when loading throws, with the error only logged.
     */
    public static Properties loadProperties(URL i_url) {
        Properties l_properties = new Properties();

        if (i_url != null) {
            try (InputStream l_propertyStream = i_url.openStream()) {
                l_properties.load(l_propertyStream);
            } catch (IOException e) {
                logger.warn("[loadProperties] " + e.toString());
            }
        }

        return l_properties;
    }

    /**
     * propertyNames() also includes keys from the defaults chain, so values inherited through
     * defaults, such as those built by mergeProperties, end up in the map. A null argument gives
     * an empty map.
     */
    public static Map<String, String> propertiesToStringMap(Properties i_properties) {
        final Map<String, String> l_propertiesMap = new HashMap<>();

        if (i_properties != null) {
            final Enumeration l_propertyKeys = i_properties.propertyNames();
            while (l_propertyKeys.hasMoreElements()) {
                final String l_key = (String) l_propertyKeys.nextElement();

                if (l_propertiesMap.containsKey(l_key)) {
                    logger.warn("[propertiesToStringMap] overwriting property: " + l_key + "="
                            + l_propertiesMap.get(l_key));
                }

                l_propertiesMap.put(l_key, i_properties.getProperty(l_key));
            }
        }

        return l_propertiesMap;
    }


    /**
     * The result uses the base as its defaults, so base values are reachable through getProperty
     * but are not copied into its own table. A key "+k" appends to the base value, for example
     * base k=x plus "+k"=y gives k="x, y"; without a base value it gives plain y.
     */
    public static Properties mergeProperties(Properties i_baseProperties, Properties i_additionalProperties) {
        Properties l_result = new Properties(i_baseProperties);

        final Enumeration l_additionalPropertyEnumeration = i_additionalProperties.propertyNames();
        while (l_additionalPropertyEnumeration.hasMoreElements()) {
            final String l_key = (String) l_additionalPropertyEnumeration.nextElement();
            String l_destinationKey = l_key;

            boolean l_append = false;

            // sign that property should be joined
            if (l_destinationKey.startsWith("+")) {
                l_destinationKey = l_key.substring(1);
                l_append = true;
            }


            // join property value
            String l_value = l_append && i_baseProperties.getProperty(l_destinationKey) != null
                    ? i_baseProperties.getProperty(l_destinationKey) + ", " + i_additionalProperties.getProperty(l_key)
                    : i_additionalProperties.getProperty(l_key);



            // Only entries already put during this merge are seen here, since base values live in
            // the defaults and not in the table.
            if (l_result.containsKey(l_destinationKey)) {
                logger.warn("[mergeProperties] overwriting property: " + l_destinationKey + "="
                        + l_result.get(l_destinationKey));
            }

            l_result.put(l_destinationKey, l_value);

        }

        return l_result;
    }


    /**
     * Trims and ignores case, so " TRUE " counts as true. A missing key gives false.
     */
    public static boolean isPropertyTrue(Map<String, String> i_propertiesMap, String i_propertyKey) {
        return Optional.ofNullable(i_propertiesMap.get(i_propertyKey)).map(p -> p.trim().equalsIgnoreCase("true")).orElse(false);
    }
}
