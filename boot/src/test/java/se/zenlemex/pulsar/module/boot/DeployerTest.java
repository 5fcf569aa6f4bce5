/*
 * Runs Deployer on an embedded Felix with an OBR repository of three manifest-only modules: a, b
 * importing a, and c importing a package that nothing exports. The profile puts b at level 5. The
 * controller's default level is 8, and the controller is registered as an event hook so that
 * installed bundles get their levels. One test does a dry run and then a real deploy of b; the
 * other shows that deploying c fails to resolve and installs nothing.
 */
package se.zenlemex.pulsar.module.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.impl.RepositoryAdminImpl;
import org.apache.felix.utils.log.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.hooks.bundle.EventHook;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.wiring.FrameworkWiring;

import se.zenlemex.pulsar.module.boot.api.DeploymentResult;

class DeployerTest {

    @TempDir
    Path dir;

    private Framework framework;
    private Deployer deployer;

    @BeforeEach
    void deployerOnARepository() throws Exception {
        // Beginning level 10 is above both 5 and 8, so bundles at either level are started once
        // the framework reaches its level.
        framework = OsgiTestSupport.startFramework(dir.resolve("fw"), "pulsar.deploy.5", "b",
                "org.osgi.framework.startlevel.beginning", "10");
        BundleContext l_context = framework.getBundleContext();
        Path l_repo = dir.resolve("repo");
        RepositoryAdmin l_admin = new RepositoryAdminImpl(l_context, new Logger(l_context));
        l_admin.addRepository(OsgiTestSupport.repository(l_repo,
                OsgiTestSupport.module(l_repo, "a", "1.0.0", null),
                OsgiTestSupport.module(l_repo, "b", "1.0.0", "a"),
                OsgiTestSupport.module(l_repo, "c", "1.0.0", "nowhere")));

        FrameworkStartLevel l_frameworkStartLevel = framework.adapt(FrameworkStartLevel.class);
        FrameworkWiring l_frameworkWiring = framework.adapt(FrameworkWiring.class);
        // 8 is the level given to bundles that are not in the profile, such as a.
        StartLevelControllerImpl l_controller = new StartLevelControllerImpl(l_context, l_frameworkWiring,
                l_frameworkStartLevel, new BootProfile(l_context), 8);
        // Registered before any deploy, so each install event passes through the controller and
        // gets a level.
        l_context.registerService(EventHook.class, l_controller, new Hashtable<>());
        deployer = new Deployer(framework, l_frameworkStartLevel, l_frameworkWiring, l_context, l_admin, l_controller);
    }

    @AfterEach
    void stop() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }

    private DeploymentResult deploy(String i_name, boolean i_dryRun) {
        // discoverLatestResourceVersion returns an Optional, and get throws if the repository has
        // no such name. The dry-run flag comes from the caller, the other two flags are fixed, and
        // the deployer's own upgrade strategy is used.
        return deployer.deploy(Collections.singletonList(deployer.discoverLatestResourceVersion(i_name).get()),
                i_dryRun, false, true, deployer.upgradeStrategy);
    }

    /**
     * The system bundle has id 0 and is left out, so an empty set means nothing was installed.
     */
    private Set<String> installed() {
        return Arrays.stream(framework.getBundleContext().getBundles()).filter(b -> b.getBundleId() != 0)
                .map(Bundle::getSymbolicName).collect(Collectors.toSet());
    }

    @Test
    void deployInstallsTheModuleWithItsDependencyAndStartsThem() {
        DeploymentResult l_dryRun = deploy("b", true);
        assertTrue(l_dryRun.isSuccess());
        assertTrue(l_dryRun.toString().contains("Resources that would be installed:"), l_dryRun.toString());
        // A dry run reports success and lists what it would install, yet installs nothing.
        assertTrue(installed().isEmpty());

        DeploymentResult l_result = deploy("b", false);

        assertTrue(l_result.isSuccess(), l_result.toString());
        // The message is followed directly by a newline, because neither the dry-run nor the
        // forced suffix applies.
        assertTrue(l_result.toString().startsWith("Deployment successful\nResources to install:"), l_result.toString());
        // a appears too, because the repository resolver pulled it in as b's dependency.
        assertTrue(l_result.toString().contains("\n  a 1.0.0") && l_result.toString().contains("\n  b 1.0.0"));
        assertEquals(new java.util.HashSet<>(Arrays.asList("a", "b")), installed());
        // The loop covers every bundle, the system bundle included.
        for (Bundle l_bundle : framework.getBundleContext().getBundles()) {
            assertEquals(Bundle.ACTIVE, l_bundle.getState(), l_bundle.getSymbolicName());
        }
        // b is in the profile at 5 but imports from a at the default level 8
        Bundle l_b = Arrays.stream(framework.getBundleContext().getBundles())
                .filter(b -> "b".equals(b.getSymbolicName())).findFirst().get();
        // This matches the controller raising an importer to its provider's level, shown in
        // StartLevelControllerImplTest.
        assertEquals(8, l_b.adapt(BundleStartLevel.class).getStartLevel());
    }

    @Test
    void failedResolveListsTheUnresolvedRequirement() {
        DeploymentResult l_result = deploy("c", false);

        assertFalse(l_result.isSuccess());
        assertTrue(l_result.toString().startsWith("Deployment failed due to unsatisfied requirements"), l_result.toString());
        // The filter text is the one written in c's require element by OsgiTestSupport.module.
        assertTrue(l_result.toString().contains("Unresolved resources:\n  c 1.0.0 requires (package=nowhere)"), l_result.toString());
        // A failed resolve installs nothing at all.
        assertTrue(installed().isEmpty());
    }
}
