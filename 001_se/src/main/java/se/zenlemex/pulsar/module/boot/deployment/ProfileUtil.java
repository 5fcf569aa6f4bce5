/*
 * Turns a map from start level to a comma-separated list of bundle symbolic names into installed
 * bundles and a raised framework start level. It first records the level of each named bundle and
 * moves installed bundles to their target levels. It then walks the levels in ascending order: for
 * each one it informs the StartLevelController, registers that level's names and, if upgrades are
 * enabled, discovers, deploys and refreshes them through DeploymentUtil. Finally it raises the
 * framework start level through StartLevelUtil, up to the target.
 */
package se.zenlemex.pulsar.module.boot.deployment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.zenlemex.pulsar.module.boot.StartLevelController;

public class ProfileUtil
{
    private static final Logger logger = LoggerFactory.getLogger(ProfileUtil.class);
    private final BundleContext bundleContext;
    private final DeploymentUtil deploymentUtil;
    private final StartLevelUtil startLevelUtil;
    private final StartLevelController startLevelController;

    // ** Singleton pattern
    private static ProfileUtil singleton;

    public static synchronized ProfileUtil getInstance(BundleContext i_bundleContext,
            DeploymentUtil i_deploymentUtil,
            StartLevelUtil i_startLevelUtil, StartLevelController i_startLevelController)
    {
        if (ProfileUtil.singleton == null)
            ProfileUtil.singleton = new ProfileUtil(i_bundleContext, i_deploymentUtil, i_startLevelUtil, i_startLevelController);
        return ProfileUtil.singleton;
    }

    /** Package-level constructor for unit test */
    ProfileUtil(BundleContext i_bundleContext, DeploymentUtil i_deploymentUtil,
            StartLevelUtil i_startLevelUtil, StartLevelController i_startLevelController)
    {
        this.bundleContext = i_bundleContext;
        this.deploymentUtil = i_deploymentUtil;
        this.startLevelUtil = i_startLevelUtil;
        this.startLevelController = i_startLevelController;
    }

    /**
     * Deploy all resources contained in provided startlevel/comma-separated
     * string map.
     * 
     * @param i_profileMap
     * @param i_targetStartLevel
     * @param i_noProfileStartLevel
     * @param i_enableProfileUpgrade
     */
    @SuppressWarnings("null")
    public void deployProfilesInMap(TreeMap<Integer, String> i_profileMap,
            int i_targetStartLevel, int i_noProfileStartLevel, boolean i_enableProfileUpgrade)
    {

        // A name listed under several levels keeps the last level put here, and i_profileMap
        // iterates its keys in ascending order. So with a at levels 4 and 7, a ends up at level 7.
        Map<String, Integer> l_bundleToStartLevelMap = new HashMap<>();

        Map<Integer, String[]> l_startLevelToSymbolicNameList = new TreeMap<>();
        for (int l_level : i_profileMap.keySet())
        {
            String l_deployString = i_profileMap.get(l_level);
            if (l_deployString != null && l_deployString.length() > 0)
            {
                // The regex trims whitespace around each comma, so "a , b" gives ["a","b"].
                // Whitespace at the very start or end of the whole string is kept.
                String[] l_symbolicNames = l_deployString.split("\\s*,\\s*");
                l_startLevelToSymbolicNameList.put(l_level, l_symbolicNames);

                for (String l_symName : l_symbolicNames)
                    l_bundleToStartLevelMap.put(l_symName, l_level);
            }
        }
        // Adding the no-profile level with a null list makes the loop below visit it. The
        // controller and the framework are stepped through that level even when no names are
        // assigned to it.
        if (!l_startLevelToSymbolicNameList.containsKey(i_noProfileStartLevel))
            l_startLevelToSymbolicNameList.put(i_noProfileStartLevel, null);

        // Move installed bundle to appropriate maps
        for (Bundle b : this.bundleContext.getBundles())
        {
            BundleStartLevel l_bundleStartLevel = b.adapt(BundleStartLevel.class);
            int l_currentStartLevel = l_bundleStartLevel.getStartLevel();
            int l_newStartLevel = l_currentStartLevel;

            // explicit set bundles
            if (l_bundleToStartLevelMap.containsKey(b.getSymbolicName()))
            {
                l_newStartLevel = l_bundleToStartLevelMap.get(b.getSymbolicName());
            }
            // implicit anonymous bundles
            else if (l_currentStartLevel > 2 && l_currentStartLevel < i_noProfileStartLevel)
            {
                l_newStartLevel = i_noProfileStartLevel;
            }

            if (l_newStartLevel != l_currentStartLevel)
            {
                logger.debug("[deployProfilesInMap] Bumping start level for {}: {} -> {} ",
                        b.getSymbolicName(), l_currentStartLevel, l_newStartLevel);
                l_bundleStartLevel.setStartLevel(l_newStartLevel);
            }
        }

        // Holds the highest level actually applied to the framework. If the loop stops below the
        // target, the target is set at the end: with keys 3 and 5 and a target of 8, the framework
        // goes to 3, then 5, then 8.
        int l_startLevel = 0;
        for (int l_level : l_startLevelToSymbolicNameList.keySet())
        {
            this.startLevelController.setNextStartLevel(l_level);
            String[] l_symbolicNames = l_startLevelToSymbolicNameList.get(l_level);
            if (l_symbolicNames != null)
            {
                logger.debug("[deployProfilesInMap] preparing deployment of bundle profile for start level {}: {}",
                        l_level, Arrays.toString(l_symbolicNames));

                // register bundles into start level controller
                for (String s : l_symbolicNames)
                    this.startLevelController.registerBundleStartlevel(s, l_level);

                // With upgrades disabled, the names are still registered with the controller, but
                // nothing is discovered or deployed.
                if (i_enableProfileUpgrade)
                    deployProfileLevel(l_level, l_symbolicNames);
                else
                    logger.debug("[deployProfilesInMap] Profile deployment disabled, skipping.");
            }

            // lift the framework start level one at the time
            if (l_level <= i_targetStartLevel)
            {
                this.startLevelUtil.changeFrameworkStartLevel(this.bundleContext, l_level);
                l_startLevel = l_level;
            }
        }
        if (l_startLevel < i_targetStartLevel)
        {
            this.startLevelUtil.changeFrameworkStartLevel(this.bundleContext, i_targetStartLevel);
        }
    }

    /** all bundles in i_symbolicNames have their start levels already set */
    private void deployProfileLevel(int i_startLevel, String[] i_symbolicNames)
    {
        // Bundles are started by name after the refresh: the requested names plus every resource
        // found by discovery, including transitive dependencies.
        Set<String> l_bundleSymbolicNamesToStart = new HashSet<>();

        l_bundleSymbolicNamesToStart.addAll(Arrays.asList(i_symbolicNames));
        // Discovery leaves out optional dependencies and does not add local or system resources.
        // It throws IllegalStateException when resolving fails, and that exception propagates out
        // of deployProfilesInMap.
        List<Resource> l_resources = this.deploymentUtil.discover(i_symbolicNames, true, false);

        if (!l_resources.isEmpty())
        {
            logger.debug("[deployProfileLevel] deploying profile for start level {}", i_startLevel);
            // Bundles are installed without being started, and the Reason array returned by deploy
            // is not examined. Starting happens in refresh, in start-level order.
            this.deploymentUtil.deploy(l_resources, false, true);
            for (Resource r : l_resources)
            {
                logger.debug("[deployProfileLevel] deployed {}/{}", r.getSymbolicName(), r.getVersion());
                l_bundleSymbolicNamesToStart.add(r.getSymbolicName());
            }
            this.deploymentUtil.refresh(l_bundleSymbolicNamesToStart);
        }
    }
}
