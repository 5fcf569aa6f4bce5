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
 * Deployment profile read from the properties "pulsar.deploy.<level>", each a comma separated list
 * of symbolic names for that start level. A name prefixed with "!" is installed but not marked for
 * start.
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
    public final static String DONT_START_PREFIX = "!";
    /** The symbolic name as contained in the OSGi manifest file. */
    public final String symbolicName;
    /** Should this bundle be started at the configured start level, or not. */
    private boolean start;

    /**
     * Constructor for bundles with an explicit starting instruction.
     * @param i_symbolicName the symbolic name of the bundle
     * @param i_start should the bundle be started or not.
     */
    public BundleProfileInfo(String i_symbolicName,
                             boolean i_start) {
      symbolicName = i_symbolicName;
      start = i_start;
    }

    /**
     * "!foo" gives name "foo" not started; "foo" gives name "foo" started.
     */
    public BundleProfileInfo(String i_profileString) {
      this(i_profileString.startsWith(DONT_START_PREFIX) ? i_profileString.substring(1) : i_profileString,
          !i_profileString.startsWith(DONT_START_PREFIX));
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
      return String.format("%s%s",
          start ? "" : DONT_START_PREFIX,
          symbolicName);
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
    parseProfile(getDeployProperty(i_bundleContext));
    parseAdditionalStarts(getStartAdditionalProperty(i_bundleContext));
  }

  /**
   * Runs after parseProfile, because it looks names up in symNameToBundle and so can only flip
   * bundles the profile already defines. An empty property splits to one empty string, which the
   * length filter drops.
   */
  private void parseAdditionalStarts(String i_additionalStarts) {
    // Names listed in the start property override a "!" mark; names missing from the profile are
    // only warned about.
    String[] l_symbolicNames = i_additionalStarts.split("\\s*,\\s*");
    Arrays.stream(l_symbolicNames)
        .map(String::trim)
        .filter(s -> s.length() > 0)
        .forEach(s -> {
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
    // Levels are iterated in ascending order from the TreeMap. When a name appears at several
    // levels, the highest level wins in bundleToStartLevel and symNameToBundle, but the name stays
    // in each level's list.
    for (int l_level : i_profileLevelMap.keySet()) {
      String l_deployString = i_profileLevelMap.get(l_level);
      if (l_deployString == null || l_deployString.length() == 0) {
        continue;
      }

      // Whitespace around commas and around the whole string is removed.
      String[] l_symbolicNames = l_deployString.trim().split("\\s*,\\s*");
      List<BundleProfileInfo> l_bundleProfileInfoForLevel = new ArrayList<>();
      startLevelToBundles.put(l_level, l_bundleProfileInfoForLevel);
      for (String s : l_symbolicNames) {
        BundleProfileInfo l_bundleProfileInfo = new BundleProfileInfo(s);
        String l_symbolicName = l_bundleProfileInfo.symbolicName;
        l_bundleProfileInfoForLevel.add(l_bundleProfileInfo);
        symNameToBundle.put(l_symbolicName, l_bundleProfileInfo);
        if (bundleToStartLevel.containsKey(l_symbolicName)) {
          int l_oldLevel = bundleToStartLevel.get(l_symbolicName);
          if (l_oldLevel != l_level) {
            logger.info("[processProfile] Updated profile definition found for module {}. Previous start level {}, was changed to {}.",
                l_symbolicName, l_oldLevel, l_level);
          }
        }
        bundleToStartLevel.put(l_symbolicName, l_level);
      } // End for symbolic names
    } // End for all levels
  } // End parse profile

  /**
   * Return the defined start level for a specific bundle. The bundle should be identified by the OSGi bundle symbolic name.
   *
   * @param i_symbolicName the bundle's symbolic name
   * @return if defined (by the profile property) returns the configured start level, otherwise an empty optional.
   */
  public Optional<Integer> getStartLevel(String i_symbolicName) {
    return Optional.ofNullable(bundleToStartLevel.get(i_symbolicName));
  }

  public boolean contains(String i_bundleSymbolicName) {
    return bundleToStartLevel.containsKey(i_bundleSymbolicName);
  }

  /**
   * Return all the start levels defined in the profile.
   * @return A set of all defined start levels in the profile.
   */
  public Set<Integer> getLevelSet() {
    return Collections.unmodifiableSet(startLevelToBundles.keySet());
  }

  /**
   * Return all bundles defined (by symbolic name) for a specific level.
   * @param i_startLevel the start level to get the defined bundles for.
   * @return A list of all defines bundles with their profile info for the specific start level.
   */
  public List<BundleProfileInfo> getBundlesForStartLevel(int i_startLevel) {
    // Throws NullPointerException for a level with no entries; only use levels from getLevelSet().
    return Collections.unmodifiableList(startLevelToBundles.get(i_startLevel));
  }

  /**
   * Retrieve all bundle information in the profile.
   * @return a list with all BundleProfileInfo defined in the profile.
   */
  public List<BundleProfileInfo> getAllBundles() {
    // Ordering follows the HashMap, so it is unspecified and not by start level.
    return Collections.unmodifiableList(new ArrayList<>(symNameToBundle.values()));
  }

  /**
   * Retrieve all deployment properties 'pulsar.deploy.N' (N from 0 to 999) in ascending order of N.
   * @param i_bundleContext the bundle context used to retrieve the property.
   * @return All deployment properties order by name (ascending) in the TreeMap, value is the property value.
   */
  private TreeMap<Integer, String> getDeployProperty(BundleContext i_bundleContext) {
    TreeMap<Integer, String> l_profileMap = new TreeMap<>();
    // Property lookups cover levels 0 through MAX_DEPLOYMENT_START_LEVEL inclusive, which is 1000
    // lookups.
    for (int i = 0; i <= Boot.MAX_DEPLOYMENT_START_LEVEL; i++) {
      String l_deployProperty = i_bundleContext.getProperty(PROPERTY_DEPLOY_PREFIX + "." + i);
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
    return Optional.ofNullable(i_bundleContext.getProperty(PROPERTY_DEPLOY_START)).orElse("");
  }
}
