package se.zenlemex.pulsar.module.boot.deployment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class processes profile data mapping start levels to bundle symbolic names and makes it usable for
 * assigning OSGi start levels.
 */
public class ProfileInfo {

    /**
     * One entry of a profile level: a symbolic name plus whether the bundle should be started.
     */
    public static class BundleProfileInfo {
        public final static String DONT_START_PREFIX = "!";
        public final String symbolicName;
        public final boolean start;

        public BundleProfileInfo(String i_symbolicName, boolean i_start) {
            this.symbolicName = i_symbolicName;
            this.start = i_start;
        }

        /**
         * A leading "!" marks a bundle that is placed at its level but not started; "!a.b" gives
         * symbolicName "a.b" and start=false. Only one "!" is removed.
         */
        public BundleProfileInfo(String i_profileString) {
            this((i_profileString.startsWith(DONT_START_PREFIX) ? i_profileString.substring(1) : i_profileString), !i_profileString.startsWith(DONT_START_PREFIX));
        }

    }

    private final static Logger logger = LoggerFactory.getLogger(ProfileInfo.class);

    // Maps a bundle's symbolic name (profile definition) to its start level
    private final Map<String, Integer> bundleToStartLevelMap = new HashMap<String, Integer>();

    // Maps an assigned (profile definition) start level to a list of bundle profile infos
    private final Map<Integer, List<BundleProfileInfo>> startLevelToBundleInfoList = new TreeMap<Integer, List<BundleProfileInfo>>();

    /**
     * Level for bundles with no profile entry; it always appears in getLevelSet, possibly with a
     * null bundle list.
     */
    private final int noProfileStartLevel;

    /**
     * Creates a container from which it's possible to extract bundle profile information per start level.
     * 
     * @param <code>i_profileMap</code> map from start level to a comma-separated list of bundle symbolic names
     * @param <code>i_noProfileStartLevel</code> the start level that should be assigned to bundles that are not within any deployment profile definition
     */
    public ProfileInfo(TreeMap<Integer, String> i_profileMap, int i_noProfileStartLevel) {
        this.noProfileStartLevel = i_noProfileStartLevel;
        // Must run before setStartLevelForBundlesNotInProfile, so that the no-profile level keeps
        // its profile list if the profile also defines that level.
        processProfile(i_profileMap);
        setStartLevelForBundlesNotInProfile(this.noProfileStartLevel);
    }

    private void processProfile(TreeMap<Integer, String> i_profileMap) {

        // Levels are visited in ascending key order, so a bundle listed at several levels ends up
        // mapped to the highest one. It stays in the bundle list of each level it is listed at.
        for (int l_level : i_profileMap.keySet()) {

            String l_deployString = i_profileMap.get(l_level);

            // Null or empty entries add no level, so such a level does not appear in getLevelSet.
            if (l_deployString != null && l_deployString.length() > 0) {
                // bunch of symbolic names
                String[] l_symbolicNames = l_deployString.split("\\s*,\\s*");

                // process symbolic names for level
                List<BundleProfileInfo> l_bundleProfileInfoForLevel = new ArrayList<BundleProfileInfo>();
                startLevelToBundleInfoList.put(l_level, l_bundleProfileInfoForLevel);

                for (String s : l_symbolicNames) {
                    BundleProfileInfo l_bundleProfileInfo = new BundleProfileInfo(s);
                    l_bundleProfileInfoForLevel.add(l_bundleProfileInfo);

                    final String l_symbolicName = l_bundleProfileInfo.symbolicName;
                    if (bundleToStartLevelMap.containsKey(l_symbolicName)) {
                        logger.warn("[processProfile] Multiple profile definitions found for module {}. Previous start level {} was overridden by new start level {}. Check profiles for duplicate assignments.",
                        l_symbolicName, bundleToStartLevelMap.get(l_symbolicName), l_level);
                    }
                    bundleToStartLevelMap.put(l_symbolicName, l_level);
                }

            }
        }

    }

    private void setStartLevelForBundlesNotInProfile(int i_startLevelForBundlesNotInProfile) {
        // A null list marks a level that has no explicit bundles.
        if (!startLevelToBundleInfoList.containsKey(i_startLevelForBundlesNotInProfile))
            startLevelToBundleInfoList.put(i_startLevelForBundlesNotInProfile, null);
    }

    private boolean hasProfileDefinedStartLevel(String i_symbolicName) {
        return bundleToStartLevelMap.containsKey(i_symbolicName);
    }

    /**
     * Callers must check hasProfileDefinedStartLevel first; otherwise this throws.
     */
    private int getStartLevel(String i_symbolicName) {
        if (hasProfileDefinedStartLevel(i_symbolicName)) {
            return bundleToStartLevelMap.get(i_symbolicName);
        } else {
            throw new IllegalArgumentException("Bundle " + i_symbolicName + " has no start level defined by any loaded profile.");
        }
    }

    /**
     * Returns the start level defined in the profile for the given bundle. If none is defined, the current start level
     * is returned, unless it lies above 2 and below the no-profile start level, in which case the no-profile start level
     * is returned.
     * 
     * @param <code>i_symbolicName</code> Bundle's symbolic name.
     * @param <code>i_currentStartLevel</code> Bundle's current start level.
     * @return <code>int<code> the start level
     * */
    public int getStartLevel(String i_symbolicName, int i_currentStartLevel) {
        int l_newStartLevel = i_currentStartLevel; // default what's already assigned
        if (hasProfileDefinedStartLevel(i_symbolicName)) {
            // override when specific from profile has been assigned
            l_newStartLevel = getStartLevel(i_symbolicName);
        } else {
            // Levels 1 and 2 and levels at or above the no-profile level are kept. With a
            // no-profile level of 10, a current level of 5 becomes 10, while 2 stays 2 and 12
            // stays 12.
            if (i_currentStartLevel > 2 && i_currentStartLevel < this.noProfileStartLevel) {
                // move up to the start level for bundles not in any profile
                l_newStartLevel = this.noProfileStartLevel;
            }
        }
        return l_newStartLevel;
    }

    /**
     * Returns the start levels defined within the profile.
     * 
     * @return <code>Set&lt;Integer&gt;</code> set of start levels
     */
    public Set<Integer> getLevelSet() {
        // This is a live, ascending view of the map's keys, not a copy.
        return startLevelToBundleInfoList.keySet();
    }

    /**
     * Returns the bundle profile infos defined for the given start level in the profile.
     * 
     * @param i_startLevel The start level for which we want a list of bundles
     * @return <code>List&lt;BundleProfileInfo&gt;</code> list of bundle profile infos, or null if none
     */
    public List<BundleProfileInfo> getBundlesForStartLevel(int i_startLevel) {
        // Returns null for an unknown level and for the no-profile level when the profile defines
        // no bundles there.
        return startLevelToBundleInfoList.get(i_startLevel);
    }

}
