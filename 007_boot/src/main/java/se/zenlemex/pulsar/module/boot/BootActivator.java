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
import se.zenlemex.pulsar.module.boot.api.BootShutdownService;
import se.zenlemex.pulsar.module.boot.api.BundleStatusWatcher;
import se.zenlemex.pulsar.module.boot.impl.BootShutDownServiceImpl;
import se.zenlemex.pulsar.module.boot.impl.BundleStatusWatcherImpl;

/**
 * Bundle activator that registers the shutdown service, the start-level and bundle-status event
 * hooks, then runs the boot sequence on its own thread so start() returns without waiting for it.
 */
public class BootActivator implements BundleActivator {

  private static final Logger logger = LoggerFactory.getLogger(BootActivator.class);

  /**
   * How long the boot thread waits for each required service before giving up; both waits together
   * can take up to two seconds.
   */
  private static final int SERVICE_TIMEOUT_MS = 1000;
  /**
   * Upper bound on how long stop() blocks waiting for the boot thread to finish.
   */
  private static final int STOP_TIMEOUT_MS = 60000;

  private Thread bootThread;

  private Boot boot;

  private ServiceTracker<RepositoryAdmin, RepositoryAdmin> repositoryAdminServiceTracker;
  private ServiceTracker<EventAdmin, EventAdmin> eventAdminServiceTracker;

  private ServiceRegistration<BootShutdownService> shutDownServiceRegistration;
  private ServiceRegistration<EventHook> startLevelHookRegistration;
  private StartLevelControllerImpl startLevelController;

  private ServiceRegistration<EventHook> bundleStatusHookRegistration;
  private ServiceRegistration<BundleStatusWatcher> bundleStatusServiceRegistration;
  private BundleStatusWatcherImpl bundleStatusWatcher;


  @Override
  public void start(final BundleContext i_bundleContext) throws Exception {
    logger.info("Booting pulsar with pulsar.boot {}", getVersion(i_bundleContext));
    ModuleLifecycleLogger.setup(i_bundleContext.getBundle());
    // The cast assumes the launcher supplies this property as an Integer; any other type throws
    // ClassCastException and start() fails.
    final int l_defaultStartlevel = (Integer) Constants.StandardProperties.DEFAULT_START_LEVEL.getStandardProperty(i_bundleContext);

    final BootProfile l_profile = new BootProfile(i_bundleContext);
    // Bundle id 0 is always the system bundle, which is the Framework itself; adapt() on it gives
    // the start-level and wiring views.
    final Framework l_framework = (Framework) i_bundleContext.getBundle(0);
    final FrameworkStartLevel l_frameworkStartLevel = l_framework.adapt(FrameworkStartLevel.class);
    final FrameworkWiring l_frameworkWiring = l_framework.adapt(FrameworkWiring.class);

    BootShutdownService l_shutDownServiceBoot = new BootShutDownServiceImpl(l_framework, l_frameworkStartLevel);
    shutDownServiceRegistration = i_bundleContext.registerService(BootShutdownService.class, l_shutDownServiceBoot, new Hashtable<java.lang.String, java.lang.Object>());

    startLevelController =
      new StartLevelControllerImpl(i_bundleContext, l_frameworkWiring, l_frameworkStartLevel, l_profile,
                                   l_defaultStartlevel);
    startLevelHookRegistration =
      i_bundleContext.registerService(EventHook.class, startLevelController, new Hashtable<java.lang.String, java.lang.Object>());

    // One instance serves both as an event hook and as the published BundleStatusWatcher, so
    // service callers see the same state the hook records.
    bundleStatusWatcher = new BundleStatusWatcherImpl();
    bundleStatusHookRegistration = i_bundleContext.registerService(EventHook.class, bundleStatusWatcher, new Hashtable<java.lang.String, java.lang.Object>());
    bundleStatusServiceRegistration = i_bundleContext.registerService(BundleStatusWatcher.class, bundleStatusWatcher, new Hashtable<java.lang.String, java.lang.Object>());


    repositoryAdminServiceTracker = new ServiceTracker<RepositoryAdmin, RepositoryAdmin>(i_bundleContext, RepositoryAdmin.class, null);
    eventAdminServiceTracker = new ServiceTracker<EventAdmin, EventAdmin>(i_bundleContext, EventAdmin.class, null);

    // Waiting for services here instead of in start() keeps the framework from being blocked while
    // RepositoryAdmin and EventAdmin come up.
    bootThread = new Thread(new Runnable() {
      @Override
      public void run() {
        final RepositoryAdmin l_repoAdmin;
        final EventAdmin l_eventAdmin;
        try
        {
          repositoryAdminServiceTracker.open();
          eventAdminServiceTracker.open();
          // A null result after the timeout ends the boot thread without booting; the framework
          // keeps running with only the services registered in start().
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

        } catch (final InterruptedException e) {
          // Interrupt is treated as a request to abandon booting, so the thread just exits.
          return;
        }

        logger.debug("Starting Pulsar Boot {}/{}", i_bundleContext.getBundle().getSymbolicName(), i_bundleContext.getBundle().getVersion());

        // We have the requested services, start the boot process
        boot = new Boot(l_framework, l_frameworkStartLevel, l_frameworkWiring,
                        i_bundleContext, startLevelController, l_repoAdmin, l_eventAdmin, l_profile);
        boot.boot();
      }
    });

    bootThread.setName("boot:run");
    // Any uncaught failure during boot stops the whole framework instead of leaving it half
    // booted.
    bootThread.setUncaughtExceptionHandler((thread, throwable) -> {
      logger.error("[boot] Unexpected exception on boot thread, shutting down.", throwable);
      try {
        l_framework.stop();
      } catch (final BundleException e) {
        // Nothing to do, already trying to shutdown.
      }
    });

    bootThread.start();
  }


  @Override
  public void stop(final BundleContext i_context) throws Exception {

    // boot is only set once the boot thread got both services, so it can be null here if stop()
    // runs early or the services never arrived.
    if (boot != null) {
      boot.stop();
    }

    if (bootThread != null) {
      // The join is bounded; if the thread is still running after the timeout, the trackers and
      // registrations are released anyway.
      bootThread.join(STOP_TIMEOUT_MS);
    }

    // Trackers are closed after the join, so the boot thread is not left waiting on a tracker that
    // was closed under it.
    if( repositoryAdminServiceTracker != null )
      repositoryAdminServiceTracker.close();

    if (eventAdminServiceTracker != null)
      eventAdminServiceTracker.close();

    if (startLevelHookRegistration != null)
      startLevelHookRegistration.unregister();

    if (bundleStatusHookRegistration != null)
      bundleStatusHookRegistration.unregister();

    if (bundleStatusServiceRegistration != null)
      bundleStatusServiceRegistration.unregister();

    if (shutDownServiceRegistration != null)
      shutDownServiceRegistration.unregister();

  }

  private static String getVersion(BundleContext i_bundleContext) {
    Bundle l_bundle = i_bundleContext.getBundle();
    Version l_version = l_bundle.getVersion();
    String l_bootVersion = l_version.toString();
    return l_bootVersion;
  }
}
