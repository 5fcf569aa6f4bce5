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
  public static final String PROPERTY_DEPLOY_PREFIX = "pulsar.deploy";
  public static final String PROPERTY_DEPLOY_START = Constants.StandardProperties.START_MODULES.propertyName;

  public static class BundleProfileInfo {

    public final static String DONT_START_PREFIX = "!";
    public final String symbolicName;
    private boolean start;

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

  private static final Logger logger = LoggerFactory.getLogger(BootProfile.class);

  private final Map<String, Integer> bundleToStartLevel = new HashMap<>();
  private final Map<Integer, List<BundleProfileInfo>> startLevelToBundles = new TreeMap<>();

  private final Map<String, BundleProfileInfo> symNameToBundle = new HashMap<>();

  public BootProfile(BundleContext i_bundleContext) {
    parseProfile(getDeployProperty(i_bundleContext));
    parseAdditionalStarts(getStartAdditionalProperty(i_bundleContext));
  }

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

  private void parseProfile(TreeMap<Integer, String> i_profileLevelMap) {
    // Levels are iterated in ascending order from the TreeMap. When a name appears at several
    // levels, the highest level wins in bundleToStartLevel and symNameToBundle, but the name stays
    // in each level's list.
    for (int l_level : i_profileLevelMap.keySet()) {
      String l_deployString = i_profileLevelMap.get(l_level);
      if (l_deployString == null || l_deployString.length() == 0) {
        continue;
      }

      // Surrounding whitespace around commas is removed, but a leading or trailing space on the
      // whole string stays part of the first or last name.
      String[] l_symbolicNames = l_deployString.split("\\s*,\\s*");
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

  public Optional<Integer> getStartLevel(String i_symbolicName) {
    return Optional.ofNullable(bundleToStartLevel.get(i_symbolicName));
  }

  public boolean contains(String i_bundleSymbolicName) {
    return bundleToStartLevel.containsKey(i_bundleSymbolicName);
  }

  public Set<Integer> getLevelSet() {
    return Collections.unmodifiableSet(startLevelToBundles.keySet());
  }

  public List<BundleProfileInfo> getBundlesForStartLevel(int i_startLevel) {
    // Throws NullPointerException for a level with no entries; only use levels from getLevelSet().
    return Collections.unmodifiableList(startLevelToBundles.get(i_startLevel));
  }

  public List<BundleProfileInfo> getAllBundles() {
    // Ordering follows the HashMap, so it is unspecified and not by start level.
    return Collections.unmodifiableList(new ArrayList<>(symNameToBundle.values()));
  }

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

  private String getStartAdditionalProperty(BundleContext i_bundleContext) {
    return Optional.ofNullable(i_bundleContext.getProperty(PROPERTY_DEPLOY_START)).orElse("");
  }
}
