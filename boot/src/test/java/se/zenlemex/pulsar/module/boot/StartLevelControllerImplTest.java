/*
 * Tests StartLevelControllerImpl as an EventHook on a real framework, with the profile putting
 * user at level 3 and provider at 5 and a default level of 50. On install, the level comes first
 * from the profile, then from a numeric Pulsar-StartLevel header, then from the default. After
 * resolving, adjustBundleStartLevels raises an importer to its provider's level and returns how
 * many bundles it changed.
 */
package se.zenlemex.pulsar.module.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Hashtable;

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

class StartLevelControllerImplTest {

    @TempDir
    Path dir;

    private Framework framework;
    private StartLevelControllerImpl controller;

    @BeforeEach
    void controllerOnAFramework() throws Exception {
        framework = OsgiTestSupport.startFramework(dir.resolve("fw"), "pulsar.deploy.3", "user", "pulsar.deploy.5", "provider");
        BundleContext l_context = framework.getBundleContext();
        controller = new StartLevelControllerImpl(l_context, framework.adapt(FrameworkWiring.class),
                framework.adapt(FrameworkStartLevel.class), new BootProfile(l_context), 50);
    }

    @AfterEach
    void stop() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }

    private Bundle install(String i_name, String... i_headers) throws Exception {
        return framework.getBundleContext().installBundle(
                OsgiTestSupport.bundle(dir.resolve(i_name + ".jar"), i_name, "1.0.0", i_headers).toURI().toString());
    }

    private static int level(Bundle i_bundle) {
        return i_bundle.adapt(BundleStartLevel.class).getStartLevel();
    }

    @Test
    void installedBundlesGetProfileThenHeaderThenDefaultLevel() throws Exception {
        // Installed before the hook is registered, so the controller never sees this install
        // event.
        Bundle l_base = install("base");
        framework.getBundleContext().registerService(EventHook.class, controller, new Hashtable<>());

        // The profile level 3 wins over the header value 40.
        assertEquals(3, level(install("user", "Pulsar-StartLevel", "40")));
        // With no profile entry, the header gives the level.
        assertEquals(40, level(install("headed", "Pulsar-StartLevel", "40")));
        // A header that is not a number falls back to the default 50 instead of failing the
        // install.
        assertEquals(50, level(install("bad", "Pulsar-StartLevel", "forty")));
        assertEquals(50, level(install("plain")));
        assertEquals(3, controller.getRegisteredStartLevel("user"));
        assertEquals(50, controller.getRegisteredStartLevel("plain"));

        // a bundle installed before the hook keeps its level when it is resolved later
        controller.resolve();
        assertEquals(Bundle.RESOLVED, l_base.getState());
        // Neither install nor resolve assigned it a level, so it keeps the framework's initial
        // bundle level 1.
        assertEquals(1, level(l_base));
    }

    @Test
    void importerIsRaisedToTheLevelOfItsProvider() throws Exception {
        framework.getBundleContext().registerService(EventHook.class, controller, new Hashtable<>());
        Bundle l_provider = install("provider", "Export-Package", "p;version=1.0.0");
        Bundle l_user = install("user", "Import-Package", "p");
        // A null argument resolves all unresolved bundles, so user is wired to provider for p.
        framework.adapt(FrameworkWiring.class).resolveBundles(null);

        // Right after resolving, user still has its profile level 3, below its provider's 5.
        assertEquals(3, level(l_user));
        // One bundle changed: user, raised from 3 to 5.
        assertEquals(1, controller.adjustBundleStartLevels());
        assertEquals(5, level(l_user));
        // The provider keeps its own level of 5.
        assertEquals(5, level(l_provider));
        // A second pass finds nothing to change, so once levels agree a repeat call changes
        // nothing.
        assertEquals(0, controller.adjustBundleStartLevels());
    }
}
