/*
 * Shuts down an OSGi framework in two stages on a separate thread: it first moves the framework to
 * the boot start level, then stops it once that change is reported complete. The caller returns at
 * once.
 */
package se.zenlemex.pulsar.module.boot.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.FrameworkStartLevel;

import se.zenlemex.pulsar.module.boot.Boot;
import se.zenlemex.pulsar.module.boot.api.BootShutdownService;

public class BootShutDownServiceImpl implements BootShutdownService {
  private final Framework framework;
  private final FrameworkStartLevel frameworkStartLevel;

  public BootShutDownServiceImpl(Framework i_framework, FrameworkStartLevel i_frameworkStartLevel) {
    this.framework = i_framework;
    this.frameworkStartLevel = i_frameworkStartLevel;
  }

  @Override
  public void shutdown()
  {
    // Execute shutdown asynchronously: lower the start level, then stop the framework
    ExecutorService l_executor = Executors.newSingleThreadExecutor();
    l_executor.submit(() -> frameworkStartLevel.setStartLevel(Boot.BOOT_START_LEVEL,
      event -> {
        try {
          framework.stop();
        } catch (BundleException e) {
          System.err.println("[shutdown] " + e.getMessage());
        }
      }));
    // the thread ends once the submitted shutdown has run
    l_executor.shutdown();
  }
}
