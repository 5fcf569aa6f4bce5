package se.zenlemex.pulsar.module.boot;

import java.util.Hashtable;

import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.osgi.framework.hooks.bundle.EventHook;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.zenlemex.pulsar.launcher.exported.Constants;

/**
 * Sets up start-level control and then boots on a separate thread. That keeps the framework's call
 * to start() from blocking on service waits or deployment.
 */
public class BootActivator implements BundleActivator {

    private static final Logger logger = LoggerFactory.getLogger(BootActivator.class);

    private final static int SERVICE_TIMEOUT_MS = 1000;
    private final static int STOP_TIMEOUT_MS    = 60000;

    private Thread bootThread;
    private Boot boot;
    private ServiceTracker<RepositoryAdmin, RepositoryAdmin> repositoryAdminServiceTracker;
    private ServiceTracker<EventAdmin, EventAdmin> eventAdminServiceTracker;
    private ServiceRegistration<EventHook> eventHookServiceRegistration;
    private StartLevelControllerImpl startLevelController;

    @Override
    public void start(final BundleContext i_bundleContext) throws Exception {
        logger.info("Booting pulsar with pulsar.boot {}", getVersion(i_bundleContext));
        ModuleLifecycleLogger.setup(i_bundleContext.getBundle());

        int l_defaultStartlevel = (Integer) Constants.StandardProperties.DEFAULT_START_LEVEL.getStandardProperty(i_bundleContext);
        final BootProfile l_profile = new BootProfile(i_bundleContext);
        // bundle 0 is the system bundle, i.e. the framework itself
        final Framework l_framework = (Framework)i_bundleContext.getBundle(0L);
        final FrameworkStartLevel l_frameworkStartLevel = l_framework.adapt(FrameworkStartLevel.class);
        final FrameworkWiring l_frameworkWiring = l_framework.adapt(FrameworkWiring.class);

        startLevelController = new  StartLevelControllerImpl(i_bundleContext, l_frameworkWiring, l_frameworkStartLevel, l_profile, l_defaultStartlevel );
        // The start-level controller is registered as a bundle EventHook before booting begins, so
        // it sees the installs made during boot.
        eventHookServiceRegistration = i_bundleContext.registerService(EventHook.class, startLevelController, new Hashtable<>());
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

                    // Each service gets its own 1 s wait, up to about 2 s in total. If either
                    // service is missing, boot is abandoned and only logged; the framework keeps
                    // running.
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
                } catch (InterruptedException ignored) {
                    return;
                }
                logger.debug("Starting Pulsar Boot {}/{}", i_bundleContext.getBundle().getSymbolicName(), i_bundleContext.getBundle().getVersion());
                boot = new Boot(l_framework, l_frameworkStartLevel, l_frameworkWiring, i_bundleContext, startLevelController, l_repoAdmin, l_eventAdmin, l_profile);
                boot.boot();
            }
        });
        bootThread.setName("boot:run");
        // Only exceptions that escape boot() reach this handler, since boot() catches Exception
        // itself. The handler stops the whole framework.
        bootThread.setUncaughtExceptionHandler( (t, e) -> {
            logger.error("[boot] Unexpected exception on boot thread, shutting down.", e);
            try {
                l_framework.stop();
            } catch (BundleException e1) {
                // ignore
            }
        });
        bootThread.start();
    }

    @Override
    public void stop(BundleContext i_bundleContext) throws Exception {
        // boot is written by the boot thread with no synchronization. If stop arrives while
        // booting, it may be null here and its registrations are then not removed.
        if(boot != null)
            boot.stop();

        if(bootThread != null)
            bootThread.join(STOP_TIMEOUT_MS);

        if(repositoryAdminServiceTracker != null)
            repositoryAdminServiceTracker.close();

        if(eventAdminServiceTracker != null)
            eventAdminServiceTracker.close();

        // The EventHook is unregistered last, after boot has stopped or the wait has timed out.
        if(eventHookServiceRegistration != null)
            eventHookServiceRegistration.unregister();
    }

    private static String getVersion(BundleContext i_bundleContext) {
        final Bundle l_bundle = i_bundleContext.getBundle();
        final Version l_version = l_bundle.getVersion();
        final String l_bootVersion = l_version.toString();
        return l_bootVersion;
    }

}
