/*
 * Boots an OSGi framework for a Pulsar runtime. A static initializer first fixes the root
 * directory, the URL handler packages and the logging configuration, all before any logger exists.
 * main then handles one run from command line to shutdown: it parses options, may create a hard
 * link to the launcher jar, and merges export policies, framework and profile properties,
 * repository locations and option values into one map. It then locks the runtime and builds the
 * framework from that map. Bundles are uninstalled, installed at start levels 1 and 2 and
 * refreshed; the framework is started and raised to level 2, and main blocks until it stops. The
 * framework and root directory live in static fields shared by main, the instance helpers, the
 * shutdown hook and stopPulsar.
 */
package se.zenlemex.pulsar.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import se.zenlemex.pulsar.launcher.exported.Constants;
import se.zenlemex.pulsar.launcher.exported.LauncherExitCode;
import se.zenlemex.pulsar.launcher.exported.RepositoryUtil;

/**
 * Instances only wrap the static framework field, so creating a second Launcher replaces the
 * framework that every other method uses.
 */
public class Launcher {

  /**
   * True if the launcher was started from a stand alone jar instead of a being a part of a launcher installation.
   */
  private static boolean isStartedFromLauncherJar = false;

  /**
   * Set if started from jar, otherwise null.
   */
  private static File launcherJar = null;
  /**
   * Root for every relative resource, bundle path and lock file. It is set once by the static
   * initializer and never reassigned afterwards.
   */
  private static File pulsarRootDir = null;

  /**
   * Fixed name of the hard link that main keeps beside the launcher jar. When the jar already has
   * this name, no link is made and that name is used as is.
   */
  private static final String LAUNCHER_LINK_NAME = "pulsar.launcher-link.jar";

  static {
    /* make the pulsarpack: URL handler known before any pulsarpack: URL is built */
    String l_handlerPackages = System.getProperty("java.protocol.handler.pkgs");
    // The property is a vertical-bar separated package list. Any value already present is kept
    // first, so its packages are searched before the appended one.
    System.setProperty("java.protocol.handler.pkgs",
                       l_handlerPackages == null ? "sun.net.www.protocol" : l_handlerPackages + "|sun.net.www.protocol");

    /* establish and configure pulsar root directory before starting OSGi framework */
    String l_initialPulsarRootDirProperty = System.getProperty("pulsar.root.dir");
    // An explicit property wins over jar detection. Its value is kept as given, not replaced by a
    // canonical path as in the other branch.
    if (l_initialPulsarRootDirProperty!=null) {
      pulsarRootDir = new File(l_initialPulsarRootDirProperty);
      isStartedFromLauncherJar = false;
      launcherJar = null;
      System.out.println("[Launcher] Using value of system property 'pulsar.root.dir' as pulsar root directory: " + l_initialPulsarRootDirProperty);
    }
    else { // no pulsarRootDir initial property
      // The code source is the jar when run from a packaged launcher and a class directory
      // otherwise; the isFile test below tells the two apart.
      URL l_classLocation = Launcher.class.getProtectionDomain().getCodeSource().getLocation();
      File l_jarFile;
      try {
        l_jarFile = new File(l_classLocation.toURI());
      }
      catch (URISyntaxException e) {
        // fall back to the raw path; the subsequent if-test handles it
        l_jarFile = new File(l_classLocation.getPath());
      }
      if (l_jarFile.isFile()) { // launching from .jar-file
        // The jar's own directory becomes the root, e.g. /opt/pulsar/launcher.jar gives
        // /opt/pulsar.
        pulsarRootDir = l_jarFile.getParentFile();
        isStartedFromLauncherJar = true;
        launcherJar = l_jarFile;
      }
      else {
        // A relative "." resolves against the working directory, so its canonical form is recorded
        // in the system property right below.
        pulsarRootDir = new File(".");
        isStartedFromLauncherJar = false;
        launcherJar = null;
        System.out.println("[Launcher] Using current working directory as pulsar root directory: " + pulsarRootDir.getAbsolutePath());
      }
      try {
        System.setProperty("pulsar.root.dir", pulsarRootDir.getCanonicalPath());
      }
      catch (IOException e) {
        System.err.println("[Launcher] Couldn't find canonical path for Pulsar directory: " + pulsarRootDir.getAbsolutePath());
        // Without a canonical root every later path would be unreliable, so the process ends
        // before any framework exists.
        System.exit(-1);
      }
    }
    // Set in every branch, so later code can always read it as "true" or "false".
    System.setProperty("pulsar.isStartedFromPackage", Boolean.toString(isStartedFromLauncherJar));

    // setup logging, with pulsarRootDir established
    try {
      File l_canonicalBaseDir = pulsarRootDir.getCanonicalFile();
      File l_configFile = new File(l_canonicalBaseDir, "conf/logback.xml");
      URL l_configurationURL;
      // A readable file under the root's conf directory takes precedence; the copy on the class
      // path is only the fallback.
      if (l_configFile.exists() && l_configFile.canRead()) {
        l_configurationURL = l_configFile.toURI().toURL();
      } else { // use internal logback.xml to generate default logging setup
        l_configurationURL = ResourceUtil.class.getClassLoader().getResource("conf/logback.xml");
      }
      if (l_configurationURL != null) {
        String l_logbackConfigurationFile = l_configurationURL.toURI().toASCIIString();
        // This must be set before logback first initialises, which happens when the logger field
        // below is created.
        System.setProperty("logback.configurationFile", l_logbackConfigurationFile);
      }
      else {
        System.err.println("[Launcher] No logging configuration found.");
      }
    }
    catch (IOException | URISyntaxException e) {
      System.err.println("[Launcher] Logging setup failed.");
      e.printStackTrace();
    }

    // redirect java.util.logging to SLF4J (Simple Logging Facade for Java)
    SLF4JBridgeHandler.removeHandlersForRootLogger();
    // Removing the root handlers first keeps java.util.logging records from being printed twice,
    // once by the console handler and once through SLF4J.
    SLF4JBridgeHandler.install();
  }

  /**
   * Static initialisers run in source order, so this field must stay below the static block. Moved
   * above it, logback would start before logback.configurationFile is set.
   */
  private static final Logger logger = LoggerFactory.getLogger(Launcher.class);

  private static final String BASE_BUNDLEPATH = "lib/bundles";

  /**
   * Base bundles start at level 1 and boot bundles at level 2, so boot bundles run only once main
   * raises the framework to level 2.
   */
  private static final int START_LEVEL_BASE_BUNDLES = 1;
  private static final int START_LEVEL_BOOT = 2;

  private static final String FRAMEWORK_PROPERTY_FILE = "conf/framework.properties";
  /**
   * {0} is a profile name, e.g. dev gives conf/profile-dev.properties.
   */
  private static final String PROFILE_PROPERTY_FILE = "conf/profile-{0}.properties";

  private static final String OSGI_EXPORT_POLICY_FILE = "conf/export-profile-osgi.conf";
  /**
   * {0} is always java and {1} is the Java specification version, e.g. 17 gives
   * conf/export-profile-java-17.conf.
   */
  private static final String JDK_EXPORT_POLICY_FILE = "conf/export-profile-{0}-{1}.conf";
  private static final String LAUNCHER_EXPORT_POLICY_FILE = "conf/export-profile-launcher.conf";

  private static final String BOOT_BUNDLEPATH = "modules/boot/dist";
  /**
   * Milliseconds the shutdown hook waits for the framework to stop: 60 * 1000, one minute.
   */
  private static final long SHUTDOWN_TIMEOUT = 60 * 1000;

  /**
   * Arrays.asList gives a fixed-size list, which is why main copies it into an ArrayList before
   * adding profiles.
   */
  private static final List<String> DEFAULT_PROFILES = Arrays.asList("default");

  /**
   * Shared by every instance method, the shutdown hook and stopPulsar; it is set by the
   * constructor.
   */
  private static Framework framework = null;

  /**
   * Held while the launcher runs, so that a second launcher can't start on the same runtime.
   */
  private static RuntimeFileLock runtimeLock = null;

  /**
   * ServiceLoader takes the first FrameworkFactory found. If there is none, next() throws
   * NoSuchElementException, which main's Throwable handler logs.
   */
  public Launcher(Map<String, String> i_properties) throws BundleException {
    FrameworkFactory frameworkFactory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
    framework = frameworkFactory.newFramework(i_properties);
    logger.info("Starting Pulsar Framework");
    // initialised only: bundles are started by main once all of them are installed
    framework.init();
  }

  public Framework getFramework() {
    return framework;
  }

  /**
   * Builds the configuration in layers: the system packages export list, then the framework
   * property file, then one file per profile, then defaults for standard properties still unset.
   * i_initProperties is modified in place when the export entry is added.
   */
  private static Map<String, String> loadProperties(String i_propertyPath, List<String> i_profileNames,
                                                   Properties i_initProperties) throws IOException {
    //
    // build the system packages export policy (osgi, jdk and launcher)
    //
    URL l_osgiExportPolicyURL = ResourceUtil.getResource(pulsarRootDir, OSGI_EXPORT_POLICY_FILE);
    // The osgi policy object also collects the jdk and launcher directives, so toPropertyValue
    // yields all three sets in the order osgi, jdk, launcher.
    ExportProfileUtil.ExportPolicy l_exportPolicy = ExportProfileUtil.loadExportPolicy(l_osgiExportPolicyURL);

    // Only the specification version picks the file, e.g. 17, not the full runtime build string.
    String l_jdkVersion = System.getProperty("java.specification.version");
    URL l_jdkExportPolicyURL = ResourceUtil
            .getResource(pulsarRootDir, MessageFormat.format(JDK_EXPORT_POLICY_FILE, "java", l_jdkVersion));

    l_exportPolicy.getExportDirectives().addAll(ExportProfileUtil.loadExportPolicy(l_jdkExportPolicyURL)
                                                    .getExportDirectives());

    URL l_launcherExportPolicyURL = ResourceUtil.getResource(pulsarRootDir, LAUNCHER_EXPORT_POLICY_FILE);
    l_exportPolicy.getExportDirectives().addAll(ExportProfileUtil.loadExportPolicy(l_launcherExportPolicyURL)
                                                    .getExportDirectives());
    String l_exportPolicyValue = l_exportPolicy.toPropertyValue();
    logger.debug("[loadProperties] {}", l_exportPolicyValue);

    i_initProperties
        .put("org.osgi.framework.system.packages", l_exportPolicyValue);

    //
    // load framework properties from initial property file
    //
    URL l_propertiesUrl = ResourceUtil.getResource(pulsarRootDir, i_propertyPath);
    Properties l_baseProperties = PropertyUtil.loadProperties(l_propertiesUrl);
    // The initial properties are merged with the framework file first; each profile below is then
    // merged onto the running result.
    Properties l_resultProperties = PropertyUtil.mergeProperties(i_initProperties, l_baseProperties);

    //
    // load profile specific properties
    //
    for (String p : i_profileNames) {
      logger.debug("[loadProperties] adding properties for profile " + p);
      URL l_profilePropertiesURL = ResourceUtil
          .getResource(pulsarRootDir, MessageFormat.format(PROFILE_PROPERTY_FILE, p));
      Properties l_profileProperties = PropertyUtil.loadProperties(l_profilePropertiesURL);
      l_resultProperties = PropertyUtil.mergeProperties(l_resultProperties, l_profileProperties);
    }

    //
    // ensure standard properties are set, using their defaults where missing
    //
    for (Constants.StandardProperties p : Constants.StandardProperties.values()) {
      // Only null counts as missing, so a key whose merged value is an empty string keeps that
      // empty value.
      if (l_resultProperties.getProperty(p.propertyName) == null) {
        l_resultProperties.setProperty(p.propertyName, String.valueOf(p.defaultValue));
        logger.debug("[loadProperties] setting standard property {} to default value: {}",
                        p.propertyName, p.defaultValue);
      }
    }

    return PropertyUtil.propertiesToStringMap(new ReferableProperties(l_resultProperties));
  }

  private void changeFrameworkLevel(int i_targetLevel) throws InterruptedException {
    FrameworkUtil.changeFrameworkStartLevel(framework, i_targetLevel);
  }

  /**
   * Each resource under the path that passes the filter is handed to FrameworkUtil.loadBundle with
   * the given start level and upgrade flag.
   */
  private void installBundlesOnPath(String i_bundlesPath, int i_startLevel, boolean i_allowUpgrade) {
    URL[] l_bundleUrls = ResourceUtil.listResources(pulsarRootDir, i_bundlesPath, new URLFilter() {
      @Override
      public boolean accept(String path) {
        // endsWith is case sensitive, so a file ending in .JAR is skipped.
        return path.endsWith(".jar");
      }
    });
    for (URL u : l_bundleUrls) {
      FrameworkUtil.loadBundle(framework, u, i_startLevel, i_allowUpgrade, false);
    }
  }

  private void uninstallBundles(final String i_pulsarUndeploy) {
    // uninstall all "unwanted" bundles
    String[] l_bundlesToUndeploy = i_pulsarUndeploy.split(",");
    // Entries are comma separated and trimmed, so "a.b, c.d" removes a.b and c.d.
    for (String s : l_bundlesToUndeploy) {
      // fully qualified symbolic name
      String l_symbolicName = s.trim();
      FrameworkUtil.uninstallBundle(framework, l_symbolicName, null);
    }
  }

  /**
   * A timeout of 0 waits without limit, so this returns only once the framework has stopped and
   * main can go on to exit.
   */
  private void waitForStop() throws InterruptedException {
    // wait for osgi to shutdown
    framework.waitForStop(0);
  }

  private void createAutoLoadDirectory() {
    assert framework != null;
    // Read from the framework's properties. A relative value resolves against the working
    // directory, not pulsarRootDir.
    String l_autoLoadDir = framework.getBundleContext().getProperty("felix.fileinstall.dir");
    File l_file = new File(l_autoLoadDir);
    if (!l_file.exists()) {
      l_file.mkdirs();
    }
  }

  private void addShutDownHookThread() {
    // The hook also runs on the System.exit calls in main. The framework may already be stopped by
    // then; the hook waits at most SHUTDOWN_TIMEOUT for it.
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          logger.info("Shutdown Hook activated");
          framework.stop();
          FrameworkEvent l_event = framework.waitForStop(SHUTDOWN_TIMEOUT);
          logger.debug("[shutDownThread:run] {}", l_event);
        }
        catch (Throwable e) {
          // Throwable is caught so a failing stop is logged here instead of escaping the hook
          // thread.
          logger.warn("[shutDownThread:run] Could not shut down framework.", e);
        }
      }
    }));
  }

  public static void main(String[] i_args) {
    // Start time for the whole-seconds figure logged once the framework reaches level 2.
    long l_timeStamp = System.currentTimeMillis();
    Thread.currentThread().setName("Launcher");
    //
    try {
      // parse command line arguments
      CommandLineParser l_options;
      try {
        l_options = new CommandLineParser(i_args);
      }
      catch (IllegalArgumentException e) {
        // a usage error: report it with the usage
        logger.error(e.getMessage());
        System.out.println(CommandOptions.formatHelp(getVersion()));
        System.exit(1);
        // Never reached after exit, but it lets the compiler see that l_options is assigned on
        // every path that continues.
        return;
      }

      if (l_options.isEnabled(CommandOptions.VERSION)) {
        logger.info("Pulsar Launcher {}", getVersion());
        System.exit(0);
      }

      if (l_options.isEnabled(CommandOptions.HELP)) {
        System.out.println(CommandOptions.formatHelp(getVersion()));
        System.exit(0);
      }

      logger.info("Starting Pulsar Launcher {} [{}]", getVersion(), getJDKVersion());
      // store "start jar" name in property
      if (isStartedFromLauncherJar) {
        String l_startJarProperty = launcherJar.getName();
        if (!launcherJar.getName().equals(LAUNCHER_LINK_NAME)) {
          File l_launcherLink = createLauncherLink(LAUNCHER_LINK_NAME, launcherJar);
          if (l_launcherLink != null) {
            l_startJarProperty = l_launcherLink.getName();
          }
        }
        System.setProperty("pulsar.startJar", l_startJarProperty);
      }

      // Relinking ends the run here, after the link step above and before any property loading.
      if (l_options.isEnabled(CommandOptions.RELINK)) {
        System.exit(0);
      }

      // Runs before the framework is created. The configuration is written only if missing, unless
      // the option asks to overwrite it.
      extractLogConfig(l_options.isEnabled(CommandOptions.EXTRACTLOGCONFIG));

      // merge provided profile names with default
      List<String> l_profiles = new ArrayList<>();
      l_profiles.addAll(DEFAULT_PROFILES);
      for (String p : l_options.getArguments()) {
        // The lowercase form is used only for the duplicate check against names as stored. For
        // example, DEFAULT is dropped as already present, while a new name Dev is added as typed.
        String l_profile = p.toLowerCase();
        if (!l_profiles.contains(l_profile)) {
          l_profiles.add(p);
        }
      }

      Properties l_initialProperties = new Properties();
      // The canonical root is used here even when the system property holds the path exactly as
      // given.
      l_initialProperties.put("pulsar.root.dir", pulsarRootDir.getCanonicalPath());
      // load properties
      Map<String, String> l_properties = loadProperties(FRAMEWORK_PROPERTY_FILE, l_profiles, l_initialProperties);

      // add existing repository locations to repository url as they might not be configured explicitly
      String l_obrRepositoryUrlProperty = l_properties.get("obr.repository.url");
      StringBuilder l_repositoryTotalList = new StringBuilder();

      // process explicitly configured repository locations
      if (l_obrRepositoryUrlProperty != null) {
        // Entries are separated by any run of whitespace. Each entry goes through
        // processRepositoryURL, and the resulting URL is what gets appended.
        String[] l_obrRepositories = l_obrRepositoryUrlProperty.split("\\s+");
        for (int i = 0; i < l_obrRepositories.length; i++) {
          if (i > 0) {
            l_repositoryTotalList.append(" ");
          }
          URL l_repoURL = RepositoryUtil.processRepositoryURL(pulsarRootDir, l_obrRepositories[i]);
          l_repositoryTotalList.append(l_repoURL);
          logger.info("[main] Repository configured: {}", l_repoURL);
        }
      }

      // add pulsar repository links and pack (if available)
      List<String> l_repositoryList = RepositoryUtil.scanForPulsarPackRepositoriesAndLinks(pulsarRootDir);
      // Scanned repositories are added only if reachable now; unreachable ones are just logged.
      // One space separates entries from either source, e.g. configured a and scanned b give "a
      // b".
      for (String l : l_repositoryList) {
        if (RepositoryUtil.isAvailable(l)) {
          if (l_repositoryTotalList.length() > 0) {
            l_repositoryTotalList.append(" ");
          }
          l_repositoryTotalList.append(l);
          logger.info("[main] Repository available: {}", l);
        }
        else {
          logger.info("[main] Repository unavailable (will continue checking for availability): {}", l);
        }
      }

      // update repository list
      String l_totalRepositoryList = l_repositoryTotalList.toString();
      logger.debug("[main] repository list: " + l_totalRepositoryList);
      // The combined list replaces the configured value, even when it is empty.
      l_properties.put("obr.repository.url", l_totalRepositoryList);

      // set command line options, overriding properties file data
      for (CommandOptions c : CommandOptions.values()) {
        if (c.propertyKey != null) {
          if (!c.hasArgument) {
            // Options without an argument are always written as "true" or "false", so they
            // override file values even when not given. Options with an argument are written only
            // when given.
            l_properties.put(c.propertyKey, String.valueOf(l_options.isEnabled(c)));
          }
          else if (l_options.isEnabled(c)) {
            l_properties.put(c.propertyKey, l_options.getOptionArgument(c));
          }
        }
      }

      // lock the runtime before the framework uses it
      File l_lockFile = new File(pulsarRootDir, l_properties.get(Constants.StandardProperties.RUNTIME_NAME.propertyName) + ".lock");
      runtimeLock = new RuntimeFileLock(l_lockFile, l_options.isEnabled(CommandOptions.BYPASSLOCK));

      // init new framework instance
      Launcher l_launcher = new Launcher(l_properties);

      // add shutdown thread
      l_launcher.addShutDownHookThread();

      // install framework lifecycle logger
      l_launcher.installFrameworkLifecycleLogger();

      // create auto load dir
      l_launcher.createAutoLoadDirectory();

      // uninstall "unwanted" bundles
      l_launcher.uninstallBundles(l_properties.get("pulsar.undeploy"));

      // install launcher provided bundles, upgrading them only when asked to
      boolean l_updateLauncherBundles = l_options.isEnabled(CommandOptions.UPGRADE_LAUNCHER);
      logger.debug("[main] allow upgrade of launcher provided bundles: {}", l_updateLauncherBundles);
      // Both sets are installed before refresh and start. The boot set sits at level 2 and stays
      // inactive until changeFrameworkLevel, unless the framework properties set a higher
      // beginning level.
      l_launcher.installBundlesOnPath(BASE_BUNDLEPATH, START_LEVEL_BASE_BUNDLES, l_updateLauncherBundles);
      l_launcher.installBundlesOnPath(BOOT_BUNDLEPATH, START_LEVEL_BOOT, l_updateLauncherBundles);

      // refresh for new packages
      l_launcher.refresh();

      // start the framework with all launcher bundles in place
      framework.start();

      // switch to boot level (2)
      l_launcher.changeFrameworkLevel(START_LEVEL_BOOT);

      // Integer division gives whole seconds, e.g. 2750 ms logs 2s.
      logger.info("Pulsar Launched [{}s]", ((System.currentTimeMillis() - l_timeStamp) / 1000));
      l_launcher.waitForStop();

    }
    catch (BundleException e) {
      // Bundle and other failures are only logged. The exit code is whatever LauncherExitCode
      // holds; this method sets it only in the lock branch.
      logger.error("Bundle exception", e);
    }
    catch (RuntimeFileLockException e) {
      logger.error("{} (another launcher runs on this runtime; --bypasslock starts anyway)", e.getMessage());
      LauncherExitCode.setExitCode(1);
    }
    catch (Throwable t) {
      logger.error("Exception ", t);
    }

    logger.info("Exiting Launcher");
    // System.exit also runs the shutdown hook, which stops the framework if an exception left it
    // running.
    System.exit(LauncherExitCode.getExitCode());
  }

  /**
   * Writes the bundled logging configuration to the root's conf directory, if it isn't there or when
   * asked to overwrite it.
   */
  private static void extractLogConfig(boolean i_overwrite) throws IOException {
    File l_logConfigFile = new File(pulsarRootDir, Constants.LOGBACK_CONFIG_FILE);
    // Example: with no overwrite flag and an existing file, nothing is written.
    if (i_overwrite || !l_logConfigFile.exists()) {
      l_logConfigFile.getParentFile().mkdirs();
      try (InputStream l_config = Launcher.class.getClassLoader().getResourceAsStream(Constants.LOGBACK_CONFIG_FILE)) {
        // REPLACE_EXISTING is needed for the overwrite case; without it the copy would fail on an
        // existing file.
        Files.copy(l_config, l_logConfigFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      logger.info("[extractLogConfig] log configuration written to {}", l_logConfigFile);
    }
  }

  /**
   * Gives "<runtime name> <runtime version> by <vendor>", each part taken from a standard system
   * property.
   */
  private static String getJDKVersion() {
    return MessageFormat.format("{0} {1} by {2}",
                                System.getProperty("java.runtime.name"),
                                System.getProperty("java.runtime.version"),
                                System.getProperty("java.vendor"));
  }

  /**
   * Stops the shared framework from another caller; the arguments are unused. main, blocked in
   * waitForStop, then proceeds to exit. Failures, including a NullPointerException before any
   * framework exists, are logged at info level.
   */
  public static void stopPulsar(String[] args) {
    logger.info("[stopPulsar]");
    try {
      framework.stop();
    }
    catch (Exception e) {
      logger.info("[stopPulsar]", e);
    }
  }

  private void installFrameworkLifecycleLogger() {
    // Added before framework.start in main, so the STARTED event is seen and logged.
    framework.getBundleContext().addFrameworkListener(new FrameworkListener() {
      @Override
      public void frameworkEvent(FrameworkEvent frameworkEvent) {
        switch (frameworkEvent.getType()) {
          case FrameworkEvent.STARTED:
            logger.info("Pulsar Framework Started");
            break;
          case FrameworkEvent.ERROR:
            // ignore errors caused by an IllegalStateException
            if (!(frameworkEvent.getThrowable().getCause() instanceof IllegalStateException)) {
              logger.error("[frameworkEvent] Pulsar Framework Error", frameworkEvent.getThrowable());
            }
            break;
          case FrameworkEvent.PACKAGES_REFRESHED:
            logger.debug("[frameworkEvent] Pulsar Framework Packages Refreshed");
            break;
          case FrameworkEvent.STARTLEVEL_CHANGED:
            logger.debug("[frameworkEvent] Pulsar Framework Startlevel Changed");
            break;
          case FrameworkEvent.STOPPED:
            logger.info("Pulsar Framework Stopped");
            break;
          default:
            logger.trace("[frameworkEvent] " + frameworkEvent.getType() + " " + frameworkEvent.toString());
        }
      }
    });
  }

  private void refresh() {
    // Bundle 0 is the system bundle, which adapts to FrameworkWiring for refreshing.
    FrameworkWiring l_frameworkWiring = framework.getBundleContext().getBundle(0).adapt(FrameworkWiring.class);
    logger.debug("[refresh] refreshing...");
    // Two parties meet here: the refresh listener on the framework's thread and the calling
    // thread. Whichever arrives first waits for the other.
    CyclicBarrier l_barrier = new CyclicBarrier(2);

    // A null collection makes the framework refresh its removal-pending bundles together with
    // their dependents.
    l_frameworkWiring.refreshBundles(null,
                                     new FrameworkListener() {
                                       @Override
                                       public void frameworkEvent(FrameworkEvent i_frameworkEvent) {
                                         switch (i_frameworkEvent.getType()) {
                                           case FrameworkEvent.ERROR:
                                             logger.warn("[refresh] error during refresh", i_frameworkEvent.getThrowable());
                                             // fall through: the refresh is finished either way
                                           case FrameworkEvent.PACKAGES_REFRESHED:
                                             try {
                                               // Releases the waiting caller once the refresh has
                                               // finished, whether it succeeded or not.
                                               l_barrier.await();
                                             }
                                             catch (InterruptedException | BrokenBarrierException ignore) {

                                             }
                                             break;
                                           default:
                                             logger.warn("[refresh] unexpected event: " + i_frameworkEvent.getType());
                                         }
                                       }
                                     });
    try {
      // Waits at most 30 seconds. A timeout breaks the barrier, so a later await by the listener
      // ends with BrokenBarrierException, which it ignores.
      l_barrier.await(30000L, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException | TimeoutException | BrokenBarrierException e) {
      logger.warn("[refresh] interrupt/timeout problem ", e);
    }
    logger.debug("[refresh] refreshing done");
  }

  /**
   * Used for the version, help and startup messages. An IOException can come only from loading or
   * closing the resource.
   */
  private static String getVersion() throws IOException {
    String l_propFileName = "build.properties";

    String l_launcherVersion = "unknown";

    Properties l_prop = new Properties();
    try(InputStream l_resourceInputStream = Launcher.class.getClassLoader().getResourceAsStream("PULSAR-INF/" + l_propFileName)) {
      if (l_resourceInputStream != null) {
        l_prop.load(l_resourceInputStream);
        String l_property = l_prop.getProperty("version");
        if (l_property != null) {
          l_launcherVersion = l_property;
        }
        else {
          logger.warn("[getVersion] Launcher version is unknown.");
        }
      }
      else {
        logger.warn("[getVersion] Launcher {} could not be found in the classpath", l_propFileName );
      }

      // Returning inside the try still closes the stream. Without the resource or its version key,
      // the result is "unknown".
      return l_launcherVersion;
    }
  }

  /**
   * @return path to pulsar root directory
   */
  public static File getPulsarRootDir() {
    return pulsarRootDir;
  }

  /**
   * @return directory scanned for pulsar packs and links, i.e. the pulsar root directory
   */
  public static File getPulsarRepositoryDir() {
    // Scans use the same directory as the root; there is no separate repository location.
    return pulsarRootDir;
  }

  /**
   * Create hard link to launcher .jar
   *
   * @param i_linkName Link file name
   * @param i_launcherFile Original launcher file
   *
   * @return Link file, or null if there is no current link and creating it failed
   */
  protected static File createLauncherLink(String i_linkName, File i_launcherFile) {
    // The link is placed in the same directory as the launcher jar.
    File l_launcherLinkFile = new File(i_launcherFile.getParentFile(),
                                       i_linkName);
    Path l_launcherLinkPath = l_launcherLinkFile.toPath();
    Path l_launcher = i_launcherFile.toPath();

    // if link exists but isn't current, it's stale -> delete link
    if (!isFileTimestampAndSizeMatching(i_launcherFile,
                                        l_launcherLinkFile)) {
      try {
        // A stale link is removed so the creation step below can make a fresh one.
        if (Files.exists(l_launcherLinkPath)) {
          logger.info("[createLauncherLink] removing link to non current launcher: {}", l_launcherLinkPath);
          Files.delete(l_launcherLinkPath);
        }
      }
      catch (IOException e) {
        logger.warn("[createLauncherLink] failed to delete existing launcher link: {}", e);
      }
    }

    // if link (still) doesn't exist, create it
    if (!Files.exists(l_launcherLinkPath)) {
      try {
        // A hard link shares the jar's data, so size and modification time match the jar until the
        // jar is replaced by a different file.
        Files.createLink(l_launcherLinkPath, l_launcher);
        logger.info("[createLauncherLink] creating launcher link: {} -> {}", l_launcherLinkPath,
                    l_launcher);
        // safety check that the link was indeed created
        if (!l_launcherLinkFile.exists()) {
          logger.warn("[createLauncherLink] launcher link doesn't exist");
          return null;
        }
        return l_launcherLinkFile;
      }
      catch (IOException e) {
        // On failure the method falls through to the final check, which returns null because no
        // matching link exists.
        logger.warn("[createLauncherLink] failed to create launcher link: {}", e.toString());
      }
      catch (UnsupportedOperationException e) {
        logger.warn("[createLauncherLink] filesystem doesn't support link creation: {}", e.toString());
      }
      // if any of the above failed we don't have a link file, but the launcher is there
    }

    // a current link from an earlier run is kept as it is
    return isFileTimestampAndSizeMatching(i_launcherFile, l_launcherLinkFile) ? l_launcherLinkFile : null;
  }

  /**
   * Both files must exist: a missing link gives false, which marks it for creation, and a jar of a
   * different size gives false even with an equal timestamp.
   */
  private static boolean isFileTimestampAndSizeMatching(File i_original, File i_link) {
    return i_original.exists()
           && i_link.exists()
           && i_original.lastModified() == i_link.lastModified()
           && i_original.length() == i_link.length();
  }
}
