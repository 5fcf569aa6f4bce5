package se.zenlemex.pulsar.module.boot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.zenlemex.pulsar.launcher.exported.Constants;

/**
 * <p>
 * Class to represent the bundle deployment profile read from the framework properties.<br>
 * </p>
 *
 * The class supports retrieving specific bundles defined in a level as well as retrieving the start level of a specific bundle.
 *
 */
public class BootProfile {

    /**
     * Deploy levels are read from properties named this prefix plus "." plus a number from 0 to
     * 999, for example "pulsar.deploy.5".
     */
    public static final String PROPERTY_DEPLOY_PREFIX = "pulsar.deploy";

    /**
     * Comma separated symbolic names that are forced to start even if the profile marks them with
     * the don't-start prefix; names not in the profile are skipped with a warning.
     */
    public static final String PROPERTY_DEPLOY_START = Constants.StandardProperties.START_MODULES.propertyName;

    /**
     * Class to represent the deployment info for a specific bundle.
     *
     */
    public static class BundleProfileInfo {

        /** Prefix marking a bundle that should not be started; without it a bundle is started. */
        public static final String DONT_START_PREFIX = "!";

        /** The symbolic name as contained in the OSGi manifest file. */
        public final String symbolicName;

        /** Should this bundle be started at the configured start level, or not. */
        private boolean start;

        /**
         * Constructor for bundles with an explicit starting instruction.
         * @param i_symbolicName the symbolic name of the bundle
         * @param i_start should the bundle be started or not.
         */
        public BundleProfileInfo(String i_symbolicName, boolean i_start) {
            symbolicName = i_symbolicName;
            start = i_start;
        }

        /**
         * Constructor that examines the given string for starting instructions.
         * @param i_profileString The string to parse.
         */
        public BundleProfileInfo(String i_profileString) {
            // Only one leading "!" is stripped, so "!foo" gives name "foo" not started, while
            // "!!foo" gives name "!foo" not started. Surrounding whitespace is not trimmed here,
            // so callers must split on a pattern that eats spaces around commas.
            this(i_profileString.startsWith(DONT_START_PREFIX) ?
                            i_profileString.substring(DONT_START_PREFIX.length()) :
                            i_profileString,
                i_profileString.startsWith(DONT_START_PREFIX) ?
                            false :
                            true);
        }

        /**
         * Private so that only the additional-starts pass can switch a bundle on after parsing;
         * the start flag can never be cleared once set.
         */
        private void setStart(boolean i_start) {
            start = i_start;
        }

        public boolean isMarkedForStart() {
            return start;
        }

        @Override
        public String toString() {
            // Rebuilds the profile syntax, so "!foo" parses back to an equal name and start flag.
            return String.format("%s%s", start ? "" : DONT_START_PREFIX, symbolicName);
        }
    }

    /** Static slf4j logger. */
    private static final Logger logger = LoggerFactory.getLogger(BootProfile.class);

    /**
     * Internal map between bundle and the bundle's start level.
     */
    private final Map<String, Integer> bundleToStartLevel = new HashMap<>();

    /**
     * Internal map between a given start level and all the bundles defined for that start level.
     */
    private final Map<Integer, List<BundleProfileInfo>> startLevelToBundles = new TreeMap<>();

    /**
     * Internal map between bundle symbolic name and the profile info for this bundle.
     */
    private final Map<String, BundleProfileInfo> symNameToBundle = new HashMap<>();

    /**
     * Constructor for the deployment profile. Parses the profile and populates the internal data structures.
     *
     * @param i_bundleContext the bundle context.
     */
    public BootProfile(BundleContext i_bundleContext) {
        // Parse the bundle deployment profile
        parseProfile(getDeployProperty(i_bundleContext));

        // Process additionally started bundles (if any)
        parseAdditionalStarts(getStartAdditionalProperty(i_bundleContext));
    }

    /**
     * Runs after parseProfile, because it looks names up in symNameToBundle and so can only flip
     * bundles the profile already defines. An empty property splits to one empty string, which the
     * length filter drops.
     */
    private void parseAdditionalStarts(String i_additionalStarts) {
        final String[] l_symbolicNames = i_additionalStarts.split("\\s*,\\s*");

        // The trim catches blanks at the very start or end of the string that the split pattern
        // leaves on the first and last item.
        Arrays.stream(l_symbolicNames).map(String::trim).filter(s -> s.length() > 0).forEach(s -> {
            if (symNameToBundle.containsKey(s)) {
                symNameToBundle.get(s).setStart(true);
            } else {
                logger.warn("[parseAdditionalStarts] Module {} is not defined in the deployment profile, skipping.", s);
            }
        });
    }

    /**
     * Levels are visited in ascending order, so when a name appears on several levels the highest
     * level wins in both symNameToBundle and bundleToStartLevel. The earlier entry still stays in
     * its old level's list, so a duplicated name can show up under two levels from
     * getBundlesForStartLevel while getAllBundles and getStartLevel return only the last one.
     */
    private void parseProfile(TreeMap<Integer, String> i_profileLevelMap) {
        for (int l_level : i_profileLevelMap.keySet()) {
            String l_deployString = i_profileLevelMap.get(l_level);
            // An empty property value leaves its level out of startLevelToBundles altogether, so
            // that level is not reported by getLevelSet.
            if (l_deployString != null && l_deployString.length() > 0) {

                // The regex eats whitespace around commas but not at the ends of the whole string,
                // and an item made of only spaces, or a trailing comma, can still yield an empty
                // or padded name.
                final String[] l_symbolicNames = l_deployString.split("\\s*,\\s*");

                final List<BundleProfileInfo> l_bundleProfileInfoForLevel = new ArrayList<>();
                // The list is put into the map before it is filled; later adds go into the same
                // list object.
                startLevelToBundles.put(l_level, l_bundleProfileInfoForLevel);

                for (String s : l_symbolicNames) {
                    final BundleProfileInfo l_bundleProfileInfo = new BundleProfileInfo(s);
                    final String l_symbolicName = l_bundleProfileInfo.symbolicName;
                    l_bundleProfileInfoForLevel.add(l_bundleProfileInfo);
                    symNameToBundle.put(l_symbolicName, l_bundleProfileInfo);
                    if (bundleToStartLevel.containsKey(l_symbolicName)) {
                        int l_oldLevel = bundleToStartLevel.get(l_symbolicName);
                        if (l_oldLevel != l_level) {
                            logger.info("[processProfile] Updated profile definition found for module {}. "
                                            + "Previous start level {}, was changed to {}.",
                                    l_symbolicName, l_oldLevel, l_level);
                        }
                    }
                    bundleToStartLevel.put(l_symbolicName, l_level);
                }
            }
        }
    }

    /**
     * Return the defined start level for a specific bundle. The bundle should be identified by the OSGi bundle symbolic name.
     *
     * @param i_symbolicName the bundle's symbolic name
     * @return if defined (by the profile property) returns the configured start level, otherwise an empty optional.
     */
    public Optional<Integer> getStartLevel(String i_symbolicName) {
        // Returns empty for a name that is in no level, and also for a null name because the map
        // is a HashMap.
        return Optional.ofNullable(bundleToStartLevel.get(i_symbolicName));
    }

    /**
     * Return all the start levels defined in the profile.
     * @return A set of all defined start levels in the profile.
     */
    public Set<Integer> getLevelSet() {
        // A read-only view over the TreeMap keys, so iteration is in ascending level order and
        // reflects the live map.
        return Collections.unmodifiableSet(startLevelToBundles.keySet());
    }

    /**
     * Return all bundles defined (by symbolic name) for a specific level.
     * @param i_startLevel the start level to get the defined bundles for.
     * @return A list of all defines bundles with their profile info for the specific start level.
     */
    public List<BundleProfileInfo> getBundlesForStartLevel(int i_startLevel) {
        // Throws NullPointerException for a level with no entry, because unmodifiableList rejects
        // null; callers should take levels from getLevelSet.
        return Collections.unmodifiableList(startLevelToBundles.get(i_startLevel));
    }

    /**
     * Retrieve all bundle information in the profile.
     * @return a list with all BundleProfileInfo defined in the profile.
     */
    public List<BundleProfileInfo> getAllBundles() {
        // One entry per symbolic name, in HashMap order rather than level order.
        return Collections.unmodifiableList(new ArrayList<BundleProfileInfo>(symNameToBundle.values()));
    }

    /**
     * Retrieve all deployment properties 'pulsar.deploy.N' (N from 0 to 999) in ascending order of N.
     * @param i_bundleContext the bundle context used to retrieve the property.
     * @return All deployment properties order by name (ascending) in the TreeMap, value is the property value.
     */
    private TreeMap<Integer, String> getDeployProperty(BundleContext i_bundleContext) {

        TreeMap<Integer, String> l_profileMap = new TreeMap<>();
        // Probes every number from 0 to 999, so level numbers outside that range, or written with
        // leading zeros such as "pulsar.deploy.05", are never read.
        for (int i = 0; i <= 999; i++) {
            final String l_deployProperty = i_bundleContext.getProperty(PROPERTY_DEPLOY_PREFIX + "." + i);
            if (l_deployProperty != null) {
                l_profileMap.put(i, l_deployProperty);
            }
        }
        return l_profileMap;
    }

    /**
     * Retrieve the additional bundles configured to be started (if any).
     * @param i_bundleContext the bundle context used to retrieve the property.
     * @return A string containing any bundle symbolic names configured to be started, separated by comma, or an empty
     * string if the property is not set.
     */
    private String getStartAdditionalProperty(BundleContext i_bundleContext) {
        // Yields an empty string when the property is unset, which parseAdditionalStarts turns
        // into no work.
        return Optional.ofNullable(i_bundleContext.getProperty(PROPERTY_DEPLOY_START)).orElse("");
    }
}
