/*
 * Starts the boot sequence without blocking the framework. start() attaches a
 * StartLevelControllerImpl as a bundle listener on the system bundle's context, creates trackers
 * for RepositoryAdmin and EventAdmin, and launches a boot thread. That thread opens the trackers,
 * waits for both services, builds the deployment, profile and boot helpers, and runs Boot. Any
 * throwable escaping the boot thread stops the whole framework. stop() stops the Boot, waits for
 * the boot thread, then detaches the listener and closes the trackers.
 */
package se.zenlemex.pulsar.module.boot;

import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.zenlemex.pulsar.module.boot.deployment.DeploymentUtil;
import se.zenlemex.pulsar.module.boot.deployment.ProfileUtil;
import se.zenlemex.pulsar.module.boot.deployment.StartLevelUtil;

public class BootActivator implements BundleActivator {

    private static final Logger logger = LoggerFactory.getLogger(BootActivator.class);

    /**
     * Upper bound on how long stop() waits for the boot thread; if boot is still running after 60
     * s, stop() continues its teardown anyway.
     */
    private static final int STOP_TIMEOUT_MS = 60000;

    private Thread bootThread;
    /**
     * Volatile because the boot thread writes it while the framework thread calling stop() reads
     * it.
     */
    private volatile Boot boot;
    private StartLevelControllerImpl startLevelControllerImpl;
    private ServiceTracker<RepositoryAdmin, RepositoryAdmin> repositoryAdminServiceTracker;
    private ServiceTracker<EventAdmin, EventAdmin> eventAdminServiceTracker;

    public void start(final BundleContext i_bundleContext) throws Exception {
        logger.info("Booting pulsar with pulsar.boot {}", getVersion(i_bundleContext));
        ModuleLifecycleLogger.setup(i_bundleContext.getBundle());

        // Bundle 0 is the system bundle, which OSGi exposes as the Framework object; it supplies
        // the context for the listener and, on failure, is the thing stopped.
        final Framework l_framework = (Framework) i_bundleContext.getBundle(0L);
        final StartLevelControllerImpl l_startLevelControllerImpl =
                new StartLevelControllerImpl(2);
        l_framework.getBundleContext().addBundleListener(l_startLevelControllerImpl);
        // Stored only after the listener is added, so stop() removes a listener only when one was
        // registered.
        startLevelControllerImpl = l_startLevelControllerImpl;

        repositoryAdminServiceTracker = new ServiceTracker<RepositoryAdmin, RepositoryAdmin>(
                i_bundleContext, RepositoryAdmin.class, null);

        eventAdminServiceTracker = new ServiceTracker<EventAdmin, EventAdmin>(
                i_bundleContext, EventAdmin.class, null);

        // Boot runs on its own thread so start() returns at once instead of blocking the framework
        // while services are awaited and profiles deployed.
        bootThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Each service wait is capped at 1000 ms, so in the worst case about 2 s pass
                // before the thread gives up.
                final int l_timeout = 1000;
                final RepositoryAdmin l_repoAdmin;
                final EventAdmin l_eventAdmin;

                try {
                    // Trackers are opened on the boot thread just before the waits that depend on
                    // them.
                    repositoryAdminServiceTracker.open();
                    eventAdminServiceTracker.open();

                    l_repoAdmin = repositoryAdminServiceTracker
                            .waitForService(l_timeout);
                    // A missing service ends the thread after logging; no Boot is created, so
                    // stop() later finds boot null.
                    if (l_repoAdmin == null) {
                        logger.error("[boot] repository administration service not available, module installation or upgrades can't be performed");
                        return;
                    }

                    l_eventAdmin = eventAdminServiceTracker
                            .waitForService(l_timeout);
                    if (l_eventAdmin == null) {
                        logger.error("[boot] event administration service not available, module installation or upgrades can't be performed");
                        return;
                    }
                } catch (final InterruptedException e2) {
                    // Rethrown as unchecked so it reaches the uncaught-exception handler, which
                    // stops the framework.
                    throw new IllegalStateException("Interrupted while waiting for core services to become available.");
                }

                // Helpers are obtained in dependency order: DeploymentUtil needs the start-level
                // util and repository admin, and ProfileUtil needs DeploymentUtil plus the
                // controller attached in start().
                final StartLevelUtil l_startLevelUtil = StartLevelUtil.getInstance();
                final DeploymentUtil l_deploymentUtil = DeploymentUtil
                        .getInstance(i_bundleContext, l_startLevelUtil,
                                l_repoAdmin);
                final ProfileUtil l_profileUtil = ProfileUtil.getInstance(
                        i_bundleContext,
                        l_deploymentUtil,
                        l_startLevelUtil,
                        l_startLevelControllerImpl);
                final BootUtil l_bootUtil = BootUtil.getInstance();
                logger.debug("Starting Pulsar Boot {}/{}", i_bundleContext.getBundle()
                        .getSymbolicName(), i_bundleContext.getBundle().getVersion());
                // The boot field is written on the boot thread and read in stop(), so stop() can
                // find it still null if it comes early; it then stops this boot after the join.
                boot = new Boot(
                        i_bundleContext,
                        l_repoAdmin,
                        l_eventAdmin,
                        l_deploymentUtil,
                        l_bootUtil,
                        l_profileUtil);
                // Boot.boot() catches Exception itself, so exceptions that reach the uncaught
                // handler come from the steps before it, e.g. the Boot constructor rejecting a
                // target start level of 1000.
                boot.boot();
            }
        });

        bootThread.setName("boot:run");
        bootThread
                .setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                    @Override
                    public void uncaughtException(final Thread t, final Throwable e) {
                        logger.error("[boot] Unexpected exception on boot thread, shutting down.", e);
                        try {
                            // Stopping the system bundle shuts down the whole framework; a
                            // BundleException from that call is dropped since the thread is ending
                            // anyway.
                            l_framework.stop();
                        } catch (final BundleException ignore) {}
                    }
                });
        bootThread.start();
    }

    public void stop(final BundleContext bundleContext) throws Exception {

        // The volatile field is read once so the null check and the stop call use the same
        // instance.
        final Boot l_boot = boot;
        if (l_boot != null) {
            l_boot.stop();
        }

        if (bootThread != null) {
            // Joining lets a boot in progress finish, or 60 s pass, before the listener and
            // trackers it relies on are torn down.
            bootThread.join(STOP_TIMEOUT_MS);
        }

        // a boot created on the boot thread while stop() waited for it
        if (boot != null && boot != l_boot) {
            boot.stop();
        }

        if (startLevelControllerImpl != null) {
            // Removed through the system bundle's context, the same one it was added to in
            // start().
            bundleContext.getBundle(0L).getBundleContext().removeBundleListener(startLevelControllerImpl);
        }

        // The null checks cover a start() that failed before the trackers were created.
        if (repositoryAdminServiceTracker != null) {
            repositoryAdminServiceTracker.close();
        }

        if (eventAdminServiceTracker != null) {
            eventAdminServiceTracker.close();
        }

    }

    /**
     * Returns the boot bundle's version as a string for the startup log line.
     */
    private static String getVersion(final BundleContext i_bundleContext) {
        final Bundle l_bundle = i_bundleContext.getBundle();
        final Version l_version = l_bundle.getVersion();
        final String l_bootVersion = l_version.toString();
        return l_bootVersion;
    }
}
