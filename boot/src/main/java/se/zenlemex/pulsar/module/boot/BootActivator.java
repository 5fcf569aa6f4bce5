/*
 * Starts the boot module. It builds the profile, the start-level controller and the status
 * watcher, registers them as services and event hooks, and hands the framework views to a named
 * thread. That thread waits for the repository and event admin services before it constructs and
 * runs Boot. stop() works through these in order: Boot's registrations, the thread join, then the
 * trackers, hooks and shutdown service. The thread writes boot and stop() reads it on the
 * framework's thread.
 */
package se.zenlemex.pulsar.module.boot;

import java.util.Hashtable;

import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.bundle.EventHook;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.zenlemex.pulsar.launcher.exported.Constants;
import se.zenlemex.pulsar.module.boot.api.BootShutdownService;
import se.zenlemex.pulsar.module.boot.api.BundleStatusWatcher;
import se.zenlemex.pulsar.module.boot.impl.BootShutDownServiceImpl;
import se.zenlemex.pulsar.module.boot.impl.BundleStatusWatcherImpl;

/**
 * Bundle activator that registers the shutdown service, the start-level and bundle-status event
 * hooks, then runs the boot sequence on its own thread so start() returns without waiting for
 * services or deployment.
 */
public class BootActivator implements BundleActivator {
    private static final Logger logger = LoggerFactory.getLogger(BootActivator.class);
    /**
     * Applied to each of the two waits in turn, so the boot thread waits roughly two seconds at
     * most before giving up.
     */
    private final static int SERVICE_TIMEOUT_MS = 1000;
    private final static int STOP_TIMEOUT_MS = 60000;

    private Thread bootThread;
    /**
     * Volatile so that stop(), running on another thread, sees the instance assigned by the boot
     * thread.
     */
    private volatile Boot boot;

    private ServiceTracker<RepositoryAdmin, RepositoryAdmin> repositoryAdminServiceTracker;
    private ServiceTracker<EventAdmin, EventAdmin> eventAdminServiceTracker;
    private ServiceRegistration<BootShutdownService> shutDownServiceRegistration;
    private ServiceRegistration<EventHook> startLevelHookRegistration;

    private StartLevelControllerImpl startLevelController;

    private ServiceRegistration<EventHook> bundleStatusHookRegistration;
    private ServiceRegistration<BundleStatusWatcher> bundleStatusServiceRegistration;

    private BundleStatusWatcherImpl bundleStatusWatcher;

    @Override
    public void start(BundleContext i_bundleContext) throws Exception {
        logger.info("Booting pulsar with pulsar.boot {}", getVersion(i_bundleContext));

        ModuleLifecycleLogger.setup(i_bundleContext.getBundle());

        int l_defaultStartlevel = Constants.StandardProperties.DEFAULT_START_LEVEL.getStandardProperty(i_bundleContext);

        BootProfile l_profile = new BootProfile(i_bundleContext);
        // Bundle 0 is the system bundle, which OSGi makes the Framework object; adapting it gives
        // the start-level and wiring views shared by Boot, the controller and the shutdown
        // service.
        Framework l_framework = (Framework) i_bundleContext.getBundle(0L);
        FrameworkStartLevel l_frameworkStartLevel = l_framework.adapt(FrameworkStartLevel.class);
        FrameworkWiring l_frameworkWiring = l_framework.adapt(FrameworkWiring.class);

        BootShutdownService l_shutDownServiceBoot = new BootShutDownServiceImpl(l_framework, l_frameworkStartLevel);
        shutDownServiceRegistration = i_bundleContext.registerService(BootShutdownService.class, l_shutDownServiceBoot, new Hashtable<>());

        startLevelController = new StartLevelControllerImpl(i_bundleContext, l_frameworkWiring, l_frameworkStartLevel, l_profile, l_defaultStartlevel);
        // Registered as a bundle EventHook, so the framework calls the controller during delivery
        // of bundle events.
        startLevelHookRegistration = i_bundleContext.registerService(EventHook.class, startLevelController, new Hashtable<>());

        bundleStatusWatcher = new BundleStatusWatcherImpl();
        // The same watcher object is registered under two interfaces, so stop() must unregister
        // both registrations.
        bundleStatusHookRegistration = i_bundleContext.registerService(EventHook.class, bundleStatusWatcher, new Hashtable<>());
        bundleStatusServiceRegistration = i_bundleContext.registerService(BundleStatusWatcher.class, bundleStatusWatcher, new Hashtable<>());

        // Created in start() but opened on the boot thread, so stop() can close them even when the
        // thread never got that far.
        repositoryAdminServiceTracker = new ServiceTracker<>(i_bundleContext, RepositoryAdmin.class, null);
        eventAdminServiceTracker = new ServiceTracker<>(i_bundleContext, EventAdmin.class, null);


        bootThread = new Thread(new Runnable() {
            @Override
            public void run() {
                RepositoryAdmin l_repoAdmin;
                EventAdmin l_eventAdmin;
                try {
                    repositoryAdminServiceTracker.open();
                    eventAdminServiceTracker.open();

                    // A null result means the timeout passed with no service. The thread then ends
                    // without creating Boot, which leaves boot null for stop().
                    l_repoAdmin = repositoryAdminServiceTracker.waitForService(SERVICE_TIMEOUT_MS);
                    if (l_repoAdmin == null) {
                        logger.error("[boot] repository administration service is not available, module installation or upgrades can't be performed");
                        return;
                    }

                    l_eventAdmin = eventAdminServiceTracker.waitForService(SERVICE_TIMEOUT_MS);
                    if (l_eventAdmin == null) {
                        logger.error("[boot] event administration service is not available, module installation or upgrades can't be performed");
                        return;
                    }

                } catch (InterruptedException e) {
                    // An interrupt during the waits ends the thread quietly without booting.
                    return;
                }

                logger.debug("Starting Pulsar Boot {}/{}", i_bundleContext.getBundle().getSymbolicName(), i_bundleContext.getBundle().getVersion());

                // We have the requested services, start the boot process
                boot = new Boot(l_framework, l_frameworkStartLevel, l_frameworkWiring, i_bundleContext,
                        startLevelController,
                        l_repoAdmin,
                        l_eventAdmin,
                        l_profile);
                // Exceptions from Boot's constructor, such as a target level above 999, are not
                // caught here and reach the uncaught-exception handler.
                boot.boot();
            }
        });
        bootThread.setName("boot:run");
        // Any throwable that escapes run() stops the whole framework; a BundleException from that
        // stop is ignored.
        bootThread.setUncaughtExceptionHandler((t, e) -> {
            logger.error("[boot] Unexpected exception on boot thread, shutting down.", e);
            try {
                l_framework.stop();
            } catch (BundleException e1) {
                // Ignored
            }
        });
        bootThread.start();
    }

    @Override
    public void stop(BundleContext i_bundleContext) throws Exception {
        // The handler and commands are unregistered first, then stop waits up to STOP_TIMEOUT_MS
        // for the boot thread before closing trackers and hooks. boot can still be null if the
        // thread has not reached construction; a boot created while stop waits is stopped after.
        final Boot l_boot = boot;
        if (l_boot != null) {
            l_boot.stop();
        }
        if (bootThread != null) {
            bootThread.join(STOP_TIMEOUT_MS);
        }
        if (boot != null && boot != l_boot) {
            boot.stop();
        }
        // Closed only after the join, so normally the boot thread has finished using the trackers
        // by this point.
        if (repositoryAdminServiceTracker != null) {
            repositoryAdminServiceTracker.close();
        }
        if (eventAdminServiceTracker != null) {
            eventAdminServiceTracker.close();
        }
        if (startLevelHookRegistration != null) {
            startLevelHookRegistration.unregister();
        }
        if (bundleStatusHookRegistration != null) {
            bundleStatusHookRegistration.unregister();
        }
        if (bundleStatusServiceRegistration != null) {
            bundleStatusServiceRegistration.unregister();
        }
        if (shutDownServiceRegistration != null) {
            shutDownServiceRegistration.unregister();
        }
    }

    /**
     * Returns the version of this boot bundle itself, which is used in the first log line of
     * start().
     */
    private static String getVersion(BundleContext i_bundleContext) {
        return i_bundleContext.getBundle().getVersion().toString();
    }
}
