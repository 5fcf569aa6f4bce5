/*
 * Deploys the boot profiles set in framework properties, and keeps an event handler that serves
 * deploy and refresh commands. The constructor reads the target and non-profile start levels and
 * decides whether profile upgrade is enabled. boot() then registers a BootEventHandler and passes
 * every pulsar.deploy.N property, ordered by N, to ProfileUtil. stop() unregisters that handler,
 * and does nothing if boot() never created it.
 */
package se.zenlemex.pulsar.module.boot;

import java.util.TreeMap;

import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.zenlemex.pulsar.launcher.exported.Constants;
import se.zenlemex.pulsar.module.boot.deployment.DeploymentUtil;
import se.zenlemex.pulsar.module.boot.deployment.ProfileUtil;

public class Boot {

    private static final Logger logger = LoggerFactory.getLogger(Boot.class);

    public static final String PROPERTY_PULSAR_DEPLOY = "pulsar.deploy";
    public static final String PROPERTY_NO_PROFILE_DEPLOY = "se.zenlemex.pulsar.launcher.noprofiledeploy";
    /**
     * Highest N probed in pulsar.deploy.N, and also the largest target start level the constructor
     * accepts.
     */
    public static final int MAX_DEPLOYMENT_START_LEVEL = 999;

    private final int targetStartLevel;
    private final int nonProfileStartLevel;

    private final boolean enableProfileUpgrade;
    private final BundleContext bundleContext;
    private final DeploymentUtil deploymentUtil;
    private final BootUtil bootUtil;
    private final ProfileUtil profileUtil;
    private final RepositoryAdmin repositoryAdmin;
    private final EventAdmin eventAdmin;

    private BootEventHandler bootEventHandler = null;


    public Boot(
            BundleContext i_bundleContext,
            RepositoryAdmin i_repositoryAdmin,
            EventAdmin i_eventAdmin,
            DeploymentUtil i_deploymentUtil,
            BootUtil i_bootUtil,
            ProfileUtil i_profileUtil) {
        this.bundleContext = i_bundleContext;
        this.eventAdmin = i_eventAdmin;
        this.repositoryAdmin = i_repositoryAdmin;
        this.deploymentUtil = i_deploymentUtil;
        this.bootUtil = i_bootUtil;
        this.profileUtil = i_profileUtil;
        targetStartLevel = (Integer) Constants.StandardProperties.PULSAR_TARGET_START_LEVEL
                .getStandardProperty(i_bundleContext);
        // A target above this bound, e.g. 1000, fails construction with IllegalArgumentException,
        // so no Boot exists to run.
        if (targetStartLevel > MAX_DEPLOYMENT_START_LEVEL) {
            throw new IllegalArgumentException("Property "
                    + Constants.StandardProperties.PULSAR_TARGET_START_LEVEL.propertyName
                    + " must be less than or equal to " + MAX_DEPLOYMENT_START_LEVEL);
        }
        nonProfileStartLevel = (Integer) Constants.StandardProperties.PULSAR_NONPROFILE_START_LEVEL
                .getStandardProperty(i_bundleContext);
        // isFreshInstall runs first and creates the install marker on its first call, so only the
        // first construction on a new data area sees a fresh install and skips the property check.
        // Afterwards, upgrade is on unless the no-profile-deploy property is "true", trimmed and
        // case-insensitive.
        enableProfileUpgrade = bootUtil.isFreshInstall(bundleContext)
                || !bootUtil.isBooleanPropertyTrue(i_bundleContext, PROPERTY_NO_PROFILE_DEPLOY);
    }



    public void boot() {

        final long l_timeStamp = System.currentTimeMillis();

        try {
            // The handler and its worker thread are registered before any profile is deployed, so
            // commands that arrive during deployment are queued and not missed.
            bootEventHandler = new BootEventHandler(bundleContext, repositoryAdmin, eventAdmin, deploymentUtil);
            bootEventHandler.registerHandler(bundleContext);
            deployBootProfiles(enableProfileUpgrade);

        } catch (Exception e) {
            // Exceptions from registration or deployment are logged, not rethrown, so the
            // completion line below is still written.
            logger.error("[boot]", e);
        }
        // Elapsed time uses integer division, so 999 ms logs as 0s and 2500 ms as 2s.
        logger.info("[boot] Bootup completed ["
                + (System.currentTimeMillis() - l_timeStamp) / 1000 + "s]");

    }

        /*
         * Read the properties pulsar.deploy.x from the passed in context (bundle
         * properties or system properties), and deploy as specified. Property
         * keys without parsable value for x ignored.
         */
    private void deployBootProfiles(boolean i_enableProfileUpgrade) {

        TreeMap<Integer, String> l_profileMap = new TreeMap<Integer, String>();
        // Each of the 1000 keys from pulsar.deploy.0 to pulsar.deploy.999 is probed once.
        for (int i = 0; i <= MAX_DEPLOYMENT_START_LEVEL; i++) {
            String l_deployProperty = bundleContext.getProperty(PROPERTY_PULSAR_DEPLOY + "." + i);
            if (l_deployProperty != null) {
                // The TreeMap keeps entries sorted by level, so with pulsar.deploy.20 and
                // pulsar.deploy.5 set the map iterates 5 then 20.
                l_profileMap.put(i, l_deployProperty);
            }
        }

        profileUtil.deployProfilesInMap(l_profileMap, targetStartLevel, nonProfileStartLevel, i_enableProfileUpgrade);
    }

    public void stop() {
        // Null when boot() has not run or failed before creating the handler.
        if (bootEventHandler != null) {
            bootEventHandler.unregisterHandler();
        }
    }
}
