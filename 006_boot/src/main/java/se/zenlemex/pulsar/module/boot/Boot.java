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

/**
 * Boots the profile and raises the framework to the target start level. Also registers itself as a
 * shell command service under the "pulsar" scope.
 */
public class Boot implements BootCommands {

    private static final Logger logger = LoggerFactory.getLogger(Boot.class);

    private String COMMAND_SCOPE = "osgi.command.scope";
    private String COMMAND_FUNCTION = "osgi.command.function";

    public final static String PROPERTY_START_AND_EXIT = Constants.StandardProperties.START_AND_EXIT.propertyName;
    public final static String PROPERTY_PULSAR_DEPLOY_UPGRADE_MODULES = Constants.StandardProperties.UPGRADE_MODULES.propertyName;
    public final static int BOOT_START_LEVEL                            = 2;
    public final static int MAX_DEPLOYMENT_START_LEVEL                  = 999;

    private final int targetFrameworkLevel;
    private final boolean upgradeProfileModules;
    private final Framework framework;
    private final FrameworkStartLevel frameworkStartLevel;
    private final FrameworkWiring frameworkWiring;
    private final BundleContext bundleContext;
    private final StartLevelController startLevelController;
    private final RepositoryAdmin repositoryAdmin;
    private final EventAdmin eventAdmin;
    private BootEventHandler bootEventHandler = null;
    private ServiceRegistration<BootCommands> bootCommandsServiceRegistration;

    private final BootProfile bootProfile;

    private final Deployer deployer;

    public Boot(Framework i_framework, FrameworkStartLevel i_frameworkStartLevel, FrameworkWiring i_frameworkWiring, BundleContext i_bundleContext, StartLevelController i_startLevelController, RepositoryAdmin i_repositoryAdmin, EventAdmin i_eventAdmin, BootProfile i_bootProfile) {
        framework = i_framework;
        frameworkStartLevel = i_frameworkStartLevel;
        frameworkWiring = i_frameworkWiring;
        bundleContext = i_bundleContext;
        startLevelController = i_startLevelController;
        eventAdmin = i_eventAdmin;
        repositoryAdmin = i_repositoryAdmin;
        bootProfile = i_bootProfile;

        targetFrameworkLevel = (Integer) Constants.StandardProperties.TARGET_START_LEVEL.getStandardProperty(bundleContext);
        // Only the upper bound is checked. A level above 999 is rejected here, before anything is
        // installed.
        if (targetFrameworkLevel > MAX_DEPLOYMENT_START_LEVEL)
            throw new IllegalArgumentException("Property " + Constants.StandardProperties.TARGET_START_LEVEL.propertyName+ " must be less than or equal to " + MAX_DEPLOYMENT_START_LEVEL);


        upgradeProfileModules = BootUtil.isBooleanPropertyTrue(bundleContext, PROPERTY_PULSAR_DEPLOY_UPGRADE_MODULES);

        deployer = new Deployer(framework, frameworkStartLevel,frameworkWiring, bundleContext, repositoryAdmin, startLevelController);
    }

    public void boot() {
        long l_timeStamp = System.currentTimeMillis();

        try {
            // The profile is installed before the framework level is raised. That way the new
            // bundles already exist when their start levels are reached.
            installProfile(upgradeProfileModules);

            bootEventHandler = new BootEventHandler(eventAdmin, deployer);
            bootEventHandler.registerHandler(bundleContext);

            bootCommandsServiceRegistration = registerCommands();

            // This runs last, so the event handler and commands are available while bundles start
            // at higher levels.
            deployer.changeFrameworkLevel(targetFrameworkLevel);
        } catch (Exception e) {
            logger.error("[boot]", e);
        }

        // Whole seconds are logged, truncated by integer division. For example, 2999 ms is logged
        // as 2s.
        logger.info("[boot] Boot up completed [" + (System.currentTimeMillis() - l_timeStamp) / 1000 + "s]");
        if (BootUtil.isBooleanPropertyTrue(bundleContext, PROPERTY_START_AND_EXIT)) {
            try {
                // bundle 0 is the system bundle; stopping it shuts down the framework
                bundleContext.getBundle(0L).stop();
            } catch (BundleException e) {
                logger.error("[boot] Shutdown failed",e);
            }
        } else {
            // The boot/completed event is only posted when the framework is not being shut down by
            // start-and-exit.
            eventAdmin.postEvent(new Event("boot/completed", Collections.emptyMap()));
        }
    }

    /**
     * This may run before boot() has registered anything, for example when a service wait failed.
     * Both fields are therefore checked for null.
     */
    public void stop() {
        if (bootEventHandler != null)
            bootEventHandler.unregisterHandler();

        if (bootCommandsServiceRegistration != null)
            bootCommandsServiceRegistration.unregister();
    }

    private ServiceRegistration<BootCommands> registerCommands() {
        Dictionary<String, Object> l_bootCommandsDict = new Hashtable<>();
        l_bootCommandsDict.put(COMMAND_SCOPE, "pulsar");
        // Every public method of BootCommands becomes a shell function, including help. A method
        // added to the interface is exposed automatically.
        l_bootCommandsDict.put(COMMAND_FUNCTION, Arrays.stream(BootCommands.class.getMethods()).map(Method::getName).toArray(String[]::new));
        return bundleContext.registerService(BootCommands.class, this, l_bootCommandsDict);
    }

    private Optional<DeploymentResult> installProfile(boolean i_upgradeModules) {
        // Only bundles marked for start are deployed. Other profile bundles are left to whatever
        // else installs them.
        List<String> l_profileModules = bootProfile.getAllBundles().stream().
                filter(BootProfile.BundleProfileInfo::isMarkedForStart).
                map(pi->pi.symbolicName).
                collect(Collectors.toList());
        return installModulesSafe(l_profileModules, i_upgradeModules, false);
    }

    /**
     * Without upgrade, names that are already installed are skipped. With upgrade, every name is
     * kept, so installed bundles get newer versions. Names that have no resource in any repository
     * are silently dropped.
     */
    private Optional<DeploymentResult> installModulesSafe(List<String> i_installModules, boolean i_upgradeModules, boolean i_dryRun) {
        Set<String> l_currentlyInstalledBundles = Arrays.stream(bundleContext.getBundles()).map(Bundle::getSymbolicName).collect(Collectors.toSet());
        List<String> l_moduleSymNamesToInstall = i_installModules.stream().filter(s -> i_upgradeModules || !l_currentlyInstalledBundles.contains(s)).collect(Collectors.toList());
        // When nothing is left to install, the result is empty and the deployer is never called.
        if (l_moduleSymNamesToInstall.size() > 0) {
            List<Resource> l_resourcesToDeploy = l_moduleSymNamesToInstall.stream().flatMap(sn->deployer.discoverLatestResourceVersion(sn).map(Stream::of).orElse(Stream.empty())).collect(Collectors.toList());
            // This deploy is never forced. It cannot break dependencies of bundles that are
            // already installed.
            return Optional.of( deployer.deploy(l_resourcesToDeploy, i_dryRun, false, true, deployer.upgradeStrategy));
        }
        return Optional.empty();
    }

    /**
     * Unlike installModulesSafe, installed bundles are not filtered out here, and force is passed
     * through from the caller.
     */
    private Optional<DeploymentResult> upgrade(List<String> i_installModules, boolean i_dryRun, boolean i_force) {
        if(!i_installModules.isEmpty()) {
            List<Resource> l_resourcesToDeploy = i_installModules.stream().flatMap(sn->deployer.discoverLatestResourceVersion(sn).map(Stream::of).orElse(Stream.empty())).collect(Collectors.toList());
            return Optional.of( deployer.deploy(l_resourcesToDeploy, i_dryRun, i_force, true, deployer.upgradeStrategy));
        }
        return Optional.empty();
    }

    private final CommandParser.CommandDefinition deployCmd = CommandParser.CommandDefinition.of("pulsar:deploy", Collections.singletonList("bundles"), Arrays.asList("dry-run", "force"),
            "Deploy the latest versions available of the specified bundles (as a comma separated list).\n" +
                    "   -dry-run - Process the deploy without executing it.\n" +
                    "   -fore    - Force the installation/upgrade even if it breaks dependencies for already installed bundles.\n" +
                    "Example: pulsar:deploy -force -dry-run module-a,module-b");
    private final CommandParser.CommandDefinition upgradeProfileCmd = CommandParser.CommandDefinition.of("pulsar:upgradeProfile", Collections.emptyList(), Collections.emptyList(),
            "Install any missing bundles defined in the current profile and upgrade any installed bundles \n" +
                    "in the profile if newer version are available in any repository. " +
                    "Note: Changes to the installation\n" +
                    "will only be done if they don't break any dependencies for currently installed bundles.");

    private final CommandParser.CommandDefinition upgradeInstalledCmd = CommandParser.CommandDefinition.of("pulsar:upgradeInstalled", Collections.emptyList(), Collections.emptyList(),
            "Upgrade any installed bundles if newer version are available in any repository.\n" +
                    "Note: The upgrade is forced, and might break dependencies for currently installed bundles.");

    private final CommandParser.CommandDefinition[] commands = new CommandParser.CommandDefinition[] { deployCmd, upgradeProfileCmd, upgradeInstalledCmd };

    @Override public String deploy(String... i_args) {
        try {
            CommandParser.CommandArguments l_args = CommandParser.of(deployCmd).parse(i_args);

            // The bundles argument is split on commas with no trimming, so "a, b" looks up " b". A
            // trailing comma yields no empty entry.
            List<String> i_moduleSymNamesToInstall = Arrays.asList(l_args.getArgument("bundles").split(","));
            boolean l_dryRun = l_args.isFlagSet("dry-run");
            boolean l_force = l_args.isFlagSet("force");

            // Repositories are refreshed first, so discovery sees the latest published versions.
            deployer.refreshAllRepositories();
            return upgrade(i_moduleSymNamesToInstall, l_dryRun, l_force).map(Object::toString).orElse("Nothing to do.");
        } catch(CommandParser.CommandArgumentSyntaxException e) {
            return e.usage();
        }
    }

    @Override public String upgradeProfile() {
        try {
            CommandParser.of(upgradeProfileCmd).parse();

            deployer.refreshAllRepositories();
            return installProfile(true).map(Object::toString).orElse("Nothing to do.");
        } catch(CommandParser.CommandArgumentSyntaxException e) {
            return e.usage();
        }
    }

    @Override public String upgradeInstalled() {
        try {
            CommandParser.of(upgradeInstalledCmd).parse();

            deployer.refreshAllRepositories();
            // Passing upgrade=true keeps every installed name, including the system bundle's.
            // Names with no repository resource drop out during discovery.
            List<String> l_currentlyInstalledBundles = Arrays.stream(bundleContext.getBundles()).map(Bundle::getSymbolicName).collect(Collectors.toList());
            // Despite the command's help text, this path deploys without force.
            return installModulesSafe(l_currentlyInstalledBundles, true, false).map(Object::toString).orElse("Nothing to do.");
        } catch(CommandParser.CommandArgumentSyntaxException e) {
            return e.usage();
        }
    }

    @Override public String help() {
        // Usages are separated by a blank line and follow the order of the commands array.
        return Arrays.stream(commands).map(CommandParser.CommandDefinition::commandUsage).collect(Collectors.joining("\n\n"));
    }


}
