/*
 * Runs the boot sequence and exposes deployment commands as an OSGi shell service. boot() installs
 * the profile's start-marked bundles that are not yet installed, or all of them when the upgrade
 * property is set. It then registers a boot event handler and registers this object as a
 * BootCommands service. Next it resolves bundles through the StartLevelController and raises the
 * framework to the target start level. Each command parses its arguments, refreshes repositories
 * through the shared Deployer and goes through installModulesSafe or upgrade, which pick the
 * latest resource per symbolic name and pass the list to Deployer.deploy. stop() removes the two
 * registrations that boot() made.
 */
package se.zenlemex.pulsar.module.boot;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.zenlemex.pulsar.launcher.exported.Constants;
import se.zenlemex.pulsar.module.boot.api.DeploymentResult;
import se.zenlemex.pulsar.module.boot.util.CommandParser;

public class Boot implements BootCommands {
  private static final Logger logger = LoggerFactory.getLogger(Boot.class);
  /**
   * Service properties that the OSGi shell reads to learn the command scope and the command
   * function names.
   */
  private static final String COMMAND_SCOPE = "osgi.command.scope";
  private static final String COMMAND_FUNCTION = "osgi.command.function";

  public static final String PROPERTY_START_AND_EXIT = Constants.StandardProperties.START_AND_EXIT.propertyName;
  public static final String PROPERTY_PULSAR_DEPLOY_UPGRADE_MODULES = Constants.StandardProperties.UPGRADE_MODULES.propertyName;

  public static final int BOOT_START_LEVEL = 2;
  /**
   * Upper bound for the target start level, and also the highest N that BootProfile reads from the
   * pulsar.deploy.N properties.
   */
  public static final int MAX_DEPLOYMENT_START_LEVEL = 999;

  private final int targetFrameworkLevel;
  private final boolean upgradeProfileModules;

  private final Framework framework;
  private final FrameworkStartLevel frameworkStartLevel;
  private final FrameworkWiring frameworkWiring;
  private final BundleContext bundleContext;
  private final StartLevelController startLevelController;

  private final RepositoryAdmin repositoryAdmin;
  private final EventAdmin eventAdmin;

  /**
   * Assigned only inside boot(); it stays null if boot() was never called or threw before reaching
   * that point, which is why stop() checks it.
   */
  private BootEventHandler bootEventHandler = null;

  private ServiceRegistration<BootCommands> bootCommandsServiceRegistration;

  private final BootProfile bootProfile;
  private final Deployer deployer;

  public Boot(Framework i_framework,
              FrameworkStartLevel i_frameworkStartLevel,
              FrameworkWiring i_frameworkWiring,
              BundleContext i_bundleContext,
              StartLevelController i_startLevelController,
              RepositoryAdmin i_repositoryAdmin,
              EventAdmin i_eventAdmin,
              BootProfile i_bootProfile) {

    framework = i_framework;
    frameworkStartLevel = i_frameworkStartLevel;
    frameworkWiring = i_frameworkWiring;
    bundleContext = i_bundleContext;
    startLevelController = i_startLevelController;
    eventAdmin = i_eventAdmin;
    repositoryAdmin = i_repositoryAdmin;
    bootProfile = i_bootProfile;

    // A value above 999 makes the constructor throw; on the BootActivator thread this reaches the
    // uncaught-exception handler, which stops the framework.
    targetFrameworkLevel = Constants.StandardProperties.TARGET_START_LEVEL.getStandardProperty(i_bundleContext);
    if (targetFrameworkLevel > MAX_DEPLOYMENT_START_LEVEL) {
      throw new IllegalArgumentException("Property " + Constants.StandardProperties.TARGET_START_LEVEL.propertyName +
          " must be less than or equal to " + MAX_DEPLOYMENT_START_LEVEL);
    }

    // When true, boot() redeploys every start-marked profile bundle at its latest version, not
    // only the ones missing from the framework.
    upgradeProfileModules = BootUtil.isBooleanPropertyTrue(i_bundleContext, PROPERTY_PULSAR_DEPLOY_UPGRADE_MODULES);

    // One Deployer is shared by boot(), the boot event handler and every command method.
    deployer = new Deployer(framework, frameworkStartLevel, frameworkWiring, bundleContext, repositoryAdmin, startLevelController);
  }

  /**
   * Runs once on the boot thread. Any exception from the steps in the try is logged and swallowed,
   * so the completion log and the exit-or-event step still run after a failed deployment.
   */
  public void boot() {
    long l_timeStamp = System.currentTimeMillis();

    try {
      // An empty Optional means no bundle needed deploying, and in that case nothing is logged.
      installProfile(upgradeProfileModules).ifPresent(r -> {
        if (r.isSuccess()) {
          logger.debug("[boot] Module upgrade result: \n{}", r);
        } else {
          logger.warn("[boot] Module upgrade failed: \n{}", r);
        }
      });

      // The handler and command service are registered only after the initial profile deployment,
      // so the shell cannot invoke commands through this registration while that deployment runs.
      bootEventHandler = new BootEventHandler(eventAdmin, deployer);
      bootEventHandler.registerHandler(bundleContext);

      bootCommandsServiceRegistration = registerCommands();

      /*
       * Resolve all bundles
       */
      startLevelController.resolve();

      /*
       * Start all bundles up to the target start level
       */
      deployer.changeFrameworkLevel(targetFrameworkLevel);

    } catch (Exception e) {
      logger.error("[boot]", e);
    }

    // Integer division by 1000 truncates to whole seconds, so a 1500 ms boot logs 1s.
    logger.info("[boot] Boot up completed [" + (System.currentTimeMillis() - l_timeStamp) / 1000 + "s]");
    // With start-and-exit set, stopping bundle 0 (the system bundle) shuts the framework down and
    // no completion event is posted.
    if (BootUtil.isBooleanPropertyTrue(bundleContext, PROPERTY_START_AND_EXIT)) {
      try {
        bundleContext.getBundle(0).stop();
      } catch (BundleException e) {
        logger.error("[boot] Shutdown failed", e);
      }
    } else {
      // Posted asynchronously on the boot/completed topic with an empty property map.
      eventAdmin.postEvent(new Event("boot/completed", Collections.emptyMap()));
    }
  }

  /**
   * Each registration may still be null if boot() never reached it, so each one is checked
   * separately.
   */
  public void stop() {
    if (bootEventHandler != null) {
      bootEventHandler.unregisterHandler();
    }
    if (bootCommandsServiceRegistration != null) {
      bootCommandsServiceRegistration.unregister();
    }
  }

  /**
   * The function list is built from the public methods of BootCommands, so a method added to that
   * interface becomes a pulsar command without any change here.
   */
  private ServiceRegistration<BootCommands> registerCommands() {
    Dictionary<String, Object> l_bootCommandsDict = new Hashtable<>();
    l_bootCommandsDict.put(COMMAND_SCOPE, "pulsar");
    l_bootCommandsDict.put(COMMAND_FUNCTION, Arrays.stream(BootCommands.class.getMethods())
        .map(Method::getName)
        .toArray(String[]::new));
    return bundleContext.registerService(BootCommands.class, this, l_bootCommandsDict);
  }

  /**
   * Only start-marked bundles are included, so a profile entry such as pulsar.deploy.5 = a,!b
   * yields [a]. The order follows the profile's internal hash map.
   */
  private Optional<DeploymentResult> installProfile(boolean i_upgradeModules) {
    List<String> l_profileModules = bootProfile.getAllBundles().stream()
        .filter(BootProfile.BundleProfileInfo::isMarkedForStart)
        .map(pi -> pi.symbolicName)
        .collect(Collectors.toList());

    return installModulesSafe(l_profileModules, i_upgradeModules, false);
  }

  /**
   * Without the upgrade flag, names that are already installed are dropped; for example [a,b] with
   * a installed becomes [b]. Names with no resource in any repository are silently omitted by the
   * flatMap. The force argument is always false here.
   */
  private Optional<DeploymentResult> installModulesSafe(List<String> i_installModules, boolean i_upgradeModules, boolean i_dryRun) {
    Set<String> l_currentlyInstalledBundles = Arrays.stream(bundleContext.getBundles())
        .map(Bundle::getSymbolicName)
        .collect(Collectors.toSet());

    List<String> l_moduleSymNamesToInstall = i_installModules.stream()
        .filter(s -> i_upgradeModules || !l_currentlyInstalledBundles.contains(s))
        .collect(Collectors.toList());

    // Returning an empty Optional instead of deploying nothing lets callers print "Nothing to do."
    if (l_moduleSymNamesToInstall.size() > 0) {
      List<Resource> l_resourcesToDeploy = l_moduleSymNamesToInstall.stream()
          .flatMap(sn -> deployer.discoverLatestResourceVersion(sn).map(Stream::of).orElse(Stream.empty()))
          .collect(Collectors.toList());

      return Optional.of(deployer.deploy(l_resourcesToDeploy,
          i_dryRun,
          false,
          true,
          deployer.upgradeStrategy));
    } else {
      return Optional.empty();
    }
  }

  /**
   * Unlike installModulesSafe, this deploys every named module whether or not it is installed, and
   * it forwards the caller's force flag; the deploy command uses it.
   */
  private Optional<DeploymentResult> upgrade(List<String> i_installModules, boolean i_dryRun, boolean i_force) {
    if (!i_installModules.isEmpty()) {
      List<Resource> l_resourcesToDeploy = i_installModules.stream()
          .flatMap(sn -> deployer.discoverLatestResourceVersion(sn).map(Stream::of).orElse(Stream.empty()))
          .collect(Collectors.toList());

      return Optional.of(deployer.deploy(l_resourcesToDeploy,
          i_dryRun,
          i_force,
          true,
          deployer.upgradeStrategy));
    } else {
      return Optional.empty();
    }
  }

  /**
   * Command implementations
   */

  private final CommandParser.CommandDefinition deployCmd = CommandParser.CommandDefinition.of("pulsar:deploy",
      Collections.singletonList("bundles"),
      Arrays.asList("dry-run", "force"),
      "Deploy the latest versions available of the specified bundles (as a comma separated list).\n" +
          "   -dry-run - Process the deploy without executing it.\n" +
          "   -force   - Force the installation/upgrade even if it breaks dependencies for already installed bundles.\n" +
          "Example: pulsar:deploy -force -dry-run module-a,module-b");
  private final CommandParser.CommandDefinition upgradeProfileCmd = CommandParser.CommandDefinition.of("pulsar:upgradeProfile",
      Collections.emptyList(),
      Collections.emptyList(),
      "Install any missing bundles defined in the current profile and upgrade any installed bundles \n" +
          "in the profile if newer version are available in any repository. Note: Changes to the installation\n" +
          "will only be done if they don't break any dependencies for currently installed bundles.");
  private final CommandParser.CommandDefinition upgradeInstalledCmd = CommandParser.CommandDefinition.of("pulsar:upgradeInstalled",
      Collections.emptyList(),
      Collections.emptyList(),
      "Upgrade any installed bundles if newer version are available in any repository.\n" +
          "Note: The upgrade is forced, and might break dependencies for currently installed bundles.");
  private final CommandParser.CommandDefinition adjustLevelsCmd = CommandParser.CommandDefinition.of("pulsar:adjustLevels",
      Collections.emptyList(),
      Collections.emptyList(),
      "Runs the algorithm for adjusting bundle start levels according to direct package dependencies.\n" +
          "Note: This is normally not required, but can be handy if bundles are installed using mechanisms\n" +
          "other than 'pulsar:deploy' or profiles.");

  /**
   * This array order sets the order in which help() prints usage texts.
   */
  private final CommandParser.CommandDefinition[] commands = {
      deployCmd,
      upgradeProfileCmd,
      upgradeInstalledCmd,
      adjustLevelsCmd
  };

  @Override
  public String deploy(String ... i_args) {
    try {
      CommandParser.CommandArguments l_args = CommandParser.of(deployCmd).parse(i_args);
      // The split does not trim, so "a, b" yields the names "a" and " b".
      List<String> l_moduleSymNamesToInstall = Arrays.asList(l_args.getArgument("bundles").split(","));
      boolean l_dryRun = l_args.isFlagSet("dry-run");
      boolean l_force = l_args.isFlagSet("force");

      // Repositories are refreshed before discovery so that the latest versions come from current
      // repository contents.
      deployer.refreshAllRepositories();
      return upgrade(l_moduleSymNamesToInstall, l_dryRun, l_force).map(Object::toString).orElse("Nothing to do.");

    } catch (CommandParser.CommandArgumentSyntaxException e) {
      // On a syntax error the command returns usage text to the shell instead of throwing.
      return e.usage();
    }
  }

  @Override
  public String upgradeProfile() {
    try {
      CommandParser.of(upgradeProfileCmd).parse(new String[0]);
      deployer.refreshAllRepositories();
      // Passing true redeploys profile bundles that are already installed, in addition to
      // installing missing ones.
      return installProfile(true).map(Object::toString).orElse("Nothing to do.");
    } catch (CommandParser.CommandArgumentSyntaxException e) {
      return e.usage();
    }
  }

  @Override
  public String upgradeInstalled() {
    try {
      CommandParser.of(upgradeInstalledCmd).parse(new String[0]);

      deployer.refreshAllRepositories();
      // Every installed bundle is included, the system bundle among them, and each one goes
      // through the upgrade path with force off.
      List<String> l_currentlyInstalledBundles = Arrays.stream(bundleContext.getBundles())
          .map(Bundle::getSymbolicName)
          .collect(Collectors.toList());

      return installModulesSafe(l_currentlyInstalledBundles, true, false).map(Object::toString).orElse("Nothing to do.");
    } catch (CommandParser.CommandArgumentSyntaxException e) {
      return e.usage();
    }
  }

  @Override
  public String adjustLevels() {
    try {
      CommandParser.of(upgradeInstalledCmd).parse(new String[0]);

      // The count is whatever the controller reports as the number of bundles whose start level it
      // changed.
      int l_changes = startLevelController.adjustBundleStartLevels();
      return "Adjusted start level of " + l_changes + " bundles.";
    } catch (CommandParser.CommandArgumentSyntaxException e) {
      return e.usage();
    }
  }

  @Override
  public String help() {
    // Each definition's usage text is separated from the next by a blank line.
    return Arrays.stream(commands).map(CommandParser.CommandDefinition::commandUsage).collect(Collectors.joining("\n\n"));
  }

}
