/*
 * Integration tests that give each launcher option on the command line of a fresh copy of the
 * assembled Pulsar. They check the exit code and printed text, or read framework properties back
 * at the gogo console. copyOfDist makes the copy before each test. run starts the launcher, blocks
 * until it exits and asserts the expected exit code, so it only suits launches that end by
 * themselves. Options that should end the launcher before the framework starts are checked by the
 * absence of "Starting Pulsar Framework" in the output.
 */
package se.zenlemex.pulsar.dist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.zenlemex.pulsar.module.boot.OsgiTestSupport;

/**
 * Each launcher option, given to the assembled launcher as a user gives it.
 */
class OptionsIT {

    @TempDir
    Path dir;

    /**
     * A fresh copy is set by copyOfDist before each test.
     */
    private PulsarRoot root;

    @BeforeEach
    void copyOfDist() throws IOException {
        root = PulsarRoot.copyOfDist(dir.resolve("pulsar"));
    }

    /**
     * A launch that keeps its console open never exits here; exitCode then fails after the 60
     * second timeout.
     */
    private PulsarRoot.Launch run(int i_expectedExitCode, String... i_args) throws Exception {
        PulsarRoot.Launch l_launch = root.start(i_args);
        assertEquals(i_expectedExitCode, l_launch.exitCode(), l_launch.output());
        return l_launch;
    }

    /**
     * The logback.xml packed inside the launcher jar is the reference for the extracted file,
     * compared byte for byte.
     */
    private byte[] bundledLogConfig() throws IOException {
        try (JarFile l_jar = new JarFile(root.dir.resolve(PulsarRoot.LAUNCHER_JAR).toFile());
             InputStream l_in = l_jar.getInputStream(l_jar.getEntry("conf/logback.xml"))) {
            return l_in.readAllBytes();
        }
    }

    @Test
    void helpPrintsTheUsageWithoutStarting() throws Exception {
        PulsarRoot.Launch l_launch = run(0, "--help");

        // The version comes from the pulsar.version system property, the same one that names the
        // launcher jar.
        assertTrue(l_launch.output().contains("Usage:\n java -jar pulsar.launcher-" + System.getProperty("pulsar.version") + ".jar [--help]"));
        assertTrue(l_launch.output().contains(" ---script <SCRIPTFILE>    Runs all the commands in the SCRIPTFILE"));
        assertFalse(l_launch.output().contains("Starting Pulsar Framework"));

        // an argument option as the last word lacks its argument: a usage error
        PulsarRoot.Launch l_missing = run(1, "--start-and-exit", "---config");
        // The error line is followed directly by the usage text, and the exit code is 1.
        assertTrue(l_missing.output().contains("Option ---config requires an argument\nUsage:\n"), l_missing.output());
        assertFalse(l_missing.output().contains("Starting Pulsar Framework"));
    }

    @Test
    void versionPrintsTheBuildVersion() throws Exception {
        PulsarRoot.Launch l_launch = run(0, "--version");

        assertTrue(l_launch.output().contains("Pulsar Launcher " + System.getProperty("pulsar.version") + "\n"), l_launch.output());
        assertFalse(l_launch.output().contains("Starting Pulsar Framework"));
    }

    @Test
    void relinkReplacesAStaleLinkAndExits() throws Exception {
        // A regular file holding "stale" sits where the link belongs, so it does not point at the
        // current launcher.
        Path l_link = root.write("pulsar.launcher-link.jar", "stale");

        PulsarRoot.Launch l_launch = run(0, "--relink");

        // After --relink the link path resolves to the launcher jar itself.
        assertTrue(Files.isSameFile(l_link, root.dir.resolve(PulsarRoot.LAUNCHER_JAR)));
        assertTrue(l_launch.output().contains("removing link to non current launcher"));
        assertFalse(l_launch.output().contains("Starting Pulsar Framework"));

        // a launch finds the link current and names it as the start jar
        PulsarRoot.Launch l_started = root.start();
        // Bundle 0 is the system bundle, and its context exposes the framework property
        // pulsar.startJar.
        String l_startJar = l_started.command("((bundle 0) bundleContext) getProperty pulsar.startJar");
        assertTrue(l_startJar.contains("pulsar.launcher-link.jar\n"), l_startJar);
        // Closing stdin ends the console, after which the launcher must exit with 0.
        l_started.closeConsole();
        assertEquals(0, l_started.exitCode());
    }

    @Test
    void secondLauncherIsRefusedUnlessBypassingTheLock() throws Exception {
        // The first launcher keeps its console open and so keeps holding pulsar-runtime.lock in
        // the root.
        PulsarRoot.Launch l_first = root.start();
        l_first.await("[boot] Boot up completed", 0);
        try {
            // A second launcher without the bypass stops with exit code 1 and names the lock file.
            PulsarRoot.Launch l_refused = run(1, "--start-and-exit");
            assertTrue(l_refused.output().contains("Lock file in use: " + root.dir.resolve("pulsar-runtime.lock")), l_refused.output());
            assertFalse(l_refused.output().contains("Starting Pulsar Framework"));

            // With --bypasslock the launcher only warns and boots fully.
            PulsarRoot.Launch l_bypassed = run(0, "--bypasslock", "--start-and-exit");
            assertTrue(l_bypassed.output().contains("Lock file is in use"));
            l_bypassed.await("[boot] Boot up completed", 0);
            // the bypassing launcher left the first one's lock in place
            run(1, "--start-and-exit");
        } finally {
            // Done in finally, so the first launcher is ended even when an assertion above fails.
            l_first.closeConsole();
            assertEquals(0, l_first.exitCode());
        }
    }

    @Test
    void logConfigIsExtractedWhenMissingAndOverwrittenOnRequest() throws Exception {
        // A fresh copy has no conf/logback.xml of its own.
        Path l_config = root.dir.resolve("conf/logback.xml");
        assertFalse(Files.exists(l_config));

        // The first launch extracts the jar's config. The second keeps a user's own file, and only
        // --extractlogconfig overwrites it again.
        run(0, "--start-and-exit");
        assertArrayEquals(bundledLogConfig(), Files.readAllBytes(l_config));

        String l_own = "<configuration><root level=\"WARN\"/></configuration>";
        root.write("conf/logback.xml", l_own);
        run(0, "--start-and-exit");
        assertEquals(l_own, new String(Files.readAllBytes(l_config)));

        run(0, "--extractlogconfig", "--start-and-exit");
        assertArrayEquals(bundledLogConfig(), Files.readAllBytes(l_config));
    }

    @Test
    void launcherBundlesAreUpgradedOnlyWithTheFlag() throws Exception {
        // A jar placed in lib/bundles is installed by the launcher itself at launch.
        Path l_bundle = root.dir.resolve("lib/bundles/launcher.extra.jar");
        // the symbolic name header may carry directives
        OsgiTestSupport.bundle(l_bundle, "launcher.extra;singleton:=true", "1.0.0");
        assertTrue(run(0, "--start-and-exit").output().contains("Installed bundle launcher.extra-1.0.0"));

        // The same path is rewritten with 2.0.0. Without --upgrade-launcher the launcher only
        // reports the mismatch and keeps 1.0.0.
        OsgiTestSupport.bundle(l_bundle, "launcher.extra;singleton:=true", "2.0.0");
        String l_kept = run(0, "--start-and-exit").output();
        assertTrue(l_kept.contains("launcher.extra/1.0.0 != 2.0.0. Update required."), l_kept);

        String l_upgraded = run(0, "--upgrade-launcher", "--start-and-exit").output();
        assertTrue(l_upgraded.contains("Updated bundle from launcher.extra/1.0.0 -> 2.0.0"), l_upgraded);
    }

    @Test
    void propertyOptionsReachTheFramework() throws Exception {
        // The first profile sets a script, start-and-exit, a config name, a gogo argument and the
        // list value "a".
        root.write("conf/profile-props.properties", "pulsar.commandsupport.script=profile.txt\npulsar.start.and.exit=true\n"
                + "pulsar.config=profile.cfg\ngosh.args=--noshutdown\nmy.list=a\n");
        // profiles named later are merged over earlier ones, with references resolved at the end
        root.write("conf/profile-more.properties", "+my.list=b\nmy.reference=${pulsar.runtime.name}/${my.list}\n");
        // "props" and "more" are profiles merged in that order, while the flags and the ---config
        // and ---command options set framework properties directly.
        PulsarRoot.Launch l_launch = root.start("--nobrowser", "--upgrade-modules", "--noexit",
                "---config", "cli.cfg", "---command", "echo hi", "props", "more");
        l_launch.await("[boot] Boot up completed", 0);

        // The properties are read in this order. Each typed line prints its value and then a new
        // "g! " prompt, so the replies appear joined by prompts.
        for (String p : new String[] { "pulsar.adminconsole.nobrowser", "pulsar.start.upgrade.modules", "pulsar.commandsupport.noexit",
                "pulsar.config", "pulsar.commandsupport.command", "pulsar.commandsupport.script", "pulsar.start.and.exit",
                "my.reference", "org.osgi.framework.system.packages" }) {
            l_launch.type("((bundle 0) bundleContext) getProperty " + p);
        }
        // The expected replies show ---config cli.cfg winning over the profile's value, the
        // profile's script kept, and pulsar.start.and.exit read as false. They also show
        // "+my.list=b" appended as "a, b" and pulsar.runtime.name resolved to pulsar-runtime.
        int l_at = l_launch.await("true\ng! true\ng! true\ng! cli.cfg\ng! echo hi\ng! profile.txt\ng! false\n"
                                  + "g! pulsar-runtime/a, b\ng! org.osgi.framework;version=1.10, ", 0);
        // The system packages value is long, so its tail is searched for separately, starting from
        // where its head matched.
        l_launch.await("se.zenlemex.pulsar.launcher.exported;version=4.1.0, org.slf4j;version=2.0.17", l_at);
        l_launch.type("stop 0");
        assertEquals(0, l_launch.exitCode());
    }

    @Test
    void undeployedBundlesAreUninstalledAtLaunch() throws Exception {
        // The repository with a and b from LaunchIT is placed inside the root and reached through
        // the .pulsarlink file.
        LaunchIT.repositoryWithDependency(root.dir.resolve("repo"));
        root.write("test.pulsarlink", "repo/repository.xml\n");
        root.write("conf/profile-deploy.properties", "pulsar.deploy.20=a\n");
        // x is listed although it was never installed, and a was installed by the earlier launch.
        root.write("conf/profile-undeploy.properties", "pulsar.undeploy=x, a\n");
        // The first launch, with the deploy profile, installs and starts a so the second launch
        // has something to uninstall.
        run(0, "--start-and-exit", "deploy").await("[moduleChanged] STARTED\ta/1.0.0", 0);

        PulsarRoot.Launch l_launch = run(0, "--start-and-exit", "undeploy");

        l_launch.await("[uninstallBundle] UNINSTALLED a/1.0.0", 0);
        // a is uninstalled before it could start again.
        assertFalse(l_launch.output().contains("STARTED\ta/1.0.0"));
    }
}
