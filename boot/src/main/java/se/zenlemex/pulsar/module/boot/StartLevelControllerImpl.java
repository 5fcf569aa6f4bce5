/*
 * Assigns OSGi start levels to bundles. As a bundle event hook, on install or update it sets a
 * bundle's level from the boot profile, else from the Pulsar-StartLevel manifest header, else the
 * default. resolve() resolves bundles and then raises levels until no bundle sits below a bundle
 * it imports packages from. Levels are read and written through each bundle's BundleStartLevel
 * adaptation.
 */
package se.zenlemex.pulsar.module.boot;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.hooks.bundle.EventHook;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartLevelControllerImpl implements EventHook, StartLevelController {

    private static final String HEADER_PULSAR_STARTLEVEL = "Pulsar-StartLevel";
    private static final Logger logger = LoggerFactory.getLogger(StartLevelControllerImpl.class);

    private final BundleContext bundleContext;
    private final FrameworkWiring frameworkWiring;
    private final FrameworkStartLevel frameworkStartLevel;
    private final BootProfile bootProfile;
    /**
     * Level used when neither the boot profile nor a valid header gives one.
     */
    private final int defaultStartLevel;

    public StartLevelControllerImpl(BundleContext i_bundleContext, FrameworkWiring i_frameworkWiring,
                                    FrameworkStartLevel i_frameworkStartLevel, BootProfile i_bootProfile,
                                    int i_defaultStartLevel) {
        bundleContext = i_bundleContext;
        frameworkWiring = i_frameworkWiring;
        frameworkStartLevel = i_frameworkStartLevel;
        bootProfile = i_bootProfile;
        defaultStartLevel = i_defaultStartLevel;
    }

    @Override
    public int getRegisteredStartLevel(String i_symbolicName) {
        // Example: a symbolic name absent from the boot profile yields the default start level.
        return bootProfile.getStartLevel(i_symbolicName).orElse(defaultStartLevel);
    }

    @Override
    public void event(BundleEvent i_bundleEvent, Collection<BundleContext> i_contexts) {

        // Only install and update events are handled, so a refresh does not move bundles that
        // were placed at their levels by the launcher.
        switch (i_bundleEvent.getType()) {
            // INSTALLED and UPDATED share this branch, which then falls through to default, which
            // does nothing.
            case BundleEvent.INSTALLED :
            case BundleEvent.UPDATED :
                Bundle l_bundle = i_bundleEvent.getBundle();
                String l_bundleSymbolicName = l_bundle.getSymbolicName();
                int l_startLevel = defaultStartLevel;
                // The current level is read first so an unchanged level leads to no write below.
                int l_oldStartLevel = getBundleStartLevel(l_bundle);
                Integer l_registeredStartlevel = bootProfile.getStartLevel(l_bundleSymbolicName).orElse(null);
                // Order of precedence: the profile's level wins, then the Pulsar-StartLevel header,
                // then the default start level.
                if (l_registeredStartlevel != null) {
                    logger.debug("[bundleChanged] bundle {}/{} has registered start level {}, this overrides current level {}, or header",
                            l_bundleSymbolicName, l_bundle.getVersion(), l_registeredStartlevel, l_startLevel);
                    l_startLevel = l_registeredStartlevel;
                } else {
                    String l_levelString = l_bundle.getHeaders().get(HEADER_PULSAR_STARTLEVEL);
                    if (l_levelString != null) {
                        try {
                            // A header of "5" gives level 5; " 5" or "abc" throws
                            // NumberFormatException and the default stays in effect.
                            l_startLevel = Integer.parseInt(l_levelString);
                        } catch (NumberFormatException e) {
                            logger.warn("[bundleChanged] {} : wrong format of value for header {}. Should be an integer, was '{}'.", l_bundle.getSymbolicName(), HEADER_PULSAR_STARTLEVEL, l_levelString);
                        }
                        // Logged even after a parse failure, in which case it shows the default
                        // level.
                        logger.debug("[[bundleChanged] bundle {}/{} has header {}: {}, this overrides current level",
                                l_bundle.getSymbolicName(), l_bundle.getVersion(),HEADER_PULSAR_STARTLEVEL, l_startLevel);
                    }
                }
                // Writes only when the level differs, e.g. a bundle already at its profile level
                // is left alone.
                if (l_oldStartLevel != l_startLevel) {
                    logger.debug("[bundleChanged] changing startlevel from {} to {} for bundle {}/{}",
                            l_oldStartLevel, l_startLevel, l_bundle.getSymbolicName(), l_bundle.getVersion());
                    setBundleStartLevel(l_bundle, l_startLevel);
                }
                // Other event types, including resolve and start, are ignored.
                default :
        }

    }

    @Override
    public void resolve() {
        // Passing null resolves all unresolved bundles, so wirings exist before levels are
        // adjusted.
        frameworkWiring.resolveBundles(null);
        adjustBundleStartLevels();
    }

    @Override
    public int adjustBundleStartLevels() {
        logger.debug("[adjustBundleStartLevels] adjusting bundle start levels according to direct package dependencies (framework level {})",
                frameworkStartLevel.getStartLevel());
        // A set, so a bundle raised in several passes counts once in the returned total.
        Set<Bundle> l_changedBundles = new HashSet<>();
        boolean l_changed = true;
        // Levels only rise and never above the highest level in use, so the loop ends.
        while (l_changed) {
            l_changed = false;
            for (Bundle b : bundleContext.getBundles()) {
                BundleWiring l_wiring = b.adapt(BundleWiring.class);
                // The system bundle and unresolved bundles, which have no wiring, are skipped.
                if (b.getBundleId() == 0 || l_wiring == null) {
                    continue;
                }
                int l_level = getBundleStartLevel(b);
                int l_requiredLevel = l_level;
                // Only package imports are considered; other requirement namespaces do not affect
                // levels.
                for (BundleWire w : l_wiring.getRequiredWires(PackageNamespace.PACKAGE_NAMESPACE)) {
                    Bundle l_provider = w.getProvider().getBundle();
                    // Packages provided by the system bundle never raise a level.
                    if (l_provider.getBundleId() != 0) {
                        l_requiredLevel = Math.max(l_requiredLevel, getBundleStartLevel(l_provider));
                    }
                }
                // Example: bundle A at level 3 importing from B at level 5 is raised to 5.
                if (l_requiredLevel > l_level) {
                    logger.debug("[adjustBundleStartLevels] changing startlevel from {} to {} for bundle {}/{}",
                            l_level, l_requiredLevel, b.getSymbolicName(), b.getVersion());
                    setBundleStartLevel(b, l_requiredLevel);
                    l_changedBundles.add(b);
                    // Another pass is needed because raising A may now require raising bundles
                    // that import from A.
                    l_changed = true;
                }
            }
        }
        return l_changedBundles.size();
    }

    private static int getBundleStartLevel(Bundle i_bundle) {

        BundleStartLevel l_startLevelObject = i_bundle.adapt(BundleStartLevel.class);
        // Reads the bundle's assigned start level, used for both consumers and providers above.
        return l_startLevelObject.getStartLevel();
    }

    private static void setBundleStartLevel(Bundle i_bundle, int i_startLevel) {

        BundleStartLevel l_startLevelObject = i_bundle.adapt(BundleStartLevel.class);
        // Fails with the bundle's symbolic name if the start-level view is unavailable, rather
        // than failing on the setter call.
        if (l_startLevelObject == null) {
            throw new IllegalStateException("Bundle startlevel object could not be accessed: "
                    + i_bundle.getSymbolicName());
        }
        l_startLevelObject.setStartLevel(i_startLevel);
    }

}
