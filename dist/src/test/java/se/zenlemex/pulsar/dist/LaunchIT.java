/*
 * Integration tests that start the assembled launcher as a separate java process in a copied
 * Pulsar root, and check its merged stdout and stderr text. They cover deploying a profile from a
 * packed or a linked repository, and booting with a module that cannot be found. They also check
 * that the framework stops both on SIGTERM and on a stop typed to a separate main class. Most
 * tests build their root with rootWithTestProfile. It installs a logging setup that prints
 * start-level changes, so the order in which modules start can be read from the output.
 */
package se.zenlemex.pulsar.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.zenlemex.pulsar.module.boot.OsgiTestSupport;

/**
 * Launches the assembled Pulsar as a user does and deploys a profile from a repository.
 */
class LaunchIT {

    /**
     * Logback setup that prints only the message, so output lines can be matched as plain text.
     * The start-level controller and the launcher log at DEBUG to show "changing startlevel"
     * lines; all else logs at INFO.
     */
    private static final String LEVEL_LOGGING = "<configuration><appender name=\"C\" class=\"ch.qos.logback.core.ConsoleAppender\">"
            + "<encoder><pattern>%msg%n</pattern></encoder></appender>"
            + "<logger name=\"se.zenlemex.pulsar.module.boot.StartLevelControllerImpl\" level=\"DEBUG\"/>"
            + "<logger name=\"se.zenlemex.pulsar.launcher.Launcher\" level=\"DEBUG\"/>"
            + "<root level=\"INFO\"><appender-ref ref=\"C\"/></root></configuration>";

    @TempDir
    Path dir;

    /** Writes a repository with module a, and b importing a's package, into the folder. */
    static void repositoryWithDependency(Path i_repositoryDir) throws IOException {
        // Since b imports a's package, deploying only b pulls in a as well.
        OsgiTestSupport.repository(i_repositoryDir,
                OsgiTestSupport.module(i_repositoryDir, "a", "1.0.0", null),
                OsgiTestSupport.module(i_repositoryDir, "b", "1.0.0", "a"));
    }

    /**
     * Call this once per test: copyOfDist copies into dir/pulsar with Files.copy, which throws if
     * the files already exist.
     */
    private PulsarRoot rootWithTestProfile(String i_deploy) throws IOException {
        PulsarRoot l_root = PulsarRoot.copyOfDist(dir.resolve("pulsar"));
        l_root.write("conf/logback.xml", LEVEL_LOGGING);
        // The deployed modules go to level 20, while any dependency they pull in gets the default
        // level 5.
        l_root.write("conf/profile-test.properties",
                "pulsar.deploy.20=" + i_deploy + "\npulsar.start.default.module.startlevel=5\n");
        return l_root;
    }

    /**
     * Both level-change lines are searched from offset 0, so they may appear in either order; only
     * the two STARTED offsets are compared. For example, a must start before b because 5 < 20.
     */
    private static void assertDeployedAtTheirLevels(PulsarRoot.Launch i_launch) throws InterruptedException {
        i_launch.await("changing startlevel from 1 to 5 for bundle a/1.0.0", 0);
        i_launch.await("changing startlevel from 1 to 20 for bundle b/1.0.0", 0);
        int l_a = i_launch.await("[moduleChanged] STARTED\ta/1.0.0", 0);
        int l_b = i_launch.await("[moduleChanged] STARTED\tb/1.0.0", 0);
        assertTrue(l_a < l_b, "a starts at level 5 before b at 20");
    }

    @Test
    void packProfileIsDeployedAndStartAndExitEnds() throws Exception {
        PulsarRoot l_root = rootWithTestProfile("b");
        repositoryWithDependency(dir.resolve("repo"));
        // The repository lies outside the root and reaches Pulsar only through the pack file.
        l_root.pack("test.pulsar", dir.resolve("repo"));

        PulsarRoot.Launch l_launch = l_root.start("--start-and-exit", "test");

        assertEquals(0, l_launch.exitCode(), l_launch.output());
        // A pack is offered under a pulsarpack: URL that names the file inside the root.
        l_launch.await("[main] Repository available: pulsarpack:/test.pulsar!/", 0);
        assertDeployedAtTheirLevels(l_launch);
        l_launch.await("[boot] Boot up completed", 0);
    }

    @Test
    void linkedFolderRepositoryIsDeployed() throws Exception {
        PulsarRoot l_root = rootWithTestProfile("b");
        // Here the repository lies inside the root; the .pulsarlink file holds its repository.xml
        // path relative to the root.
        repositoryWithDependency(l_root.dir.resolve("repo"));
        l_root.write("test.pulsarlink", "repo/repository.xml\n");

        PulsarRoot.Launch l_launch = l_root.start("--start-and-exit", "test");

        assertEquals(0, l_launch.exitCode(), l_launch.output());
        // A linked repository is announced by the file URI of its repository.xml.
        l_launch.await("[main] Repository available: " + l_root.dir.resolve("repo/repository.xml").toFile().toURI(), 0);
        assertDeployedAtTheirLevels(l_launch);
    }

    @Test
    void unknownModuleStillCompletesTheBoot() throws Exception {
        // No repository is set up at all, so nothing can be resolved for nosuchmodule.
        PulsarRoot l_root = rootWithTestProfile("nosuchmodule");

        PulsarRoot.Launch l_launch = l_root.start("--start-and-exit", "test");

        assertEquals(0, l_launch.exitCode(), l_launch.output());
        l_launch.await("[boot] Boot up completed", 0);
        // Not a single module reaches STARTED.
        assertFalse(l_launch.output().contains("[moduleChanged] STARTED"));
    }

    @Test
    void terminationStopsTheFrameworkThroughTheShutdownHook() throws Exception {
        PulsarRoot l_root = rootWithTestProfile("b");
        repositoryWithDependency(l_root.dir.resolve("repo"));
        l_root.write("test.pulsarlink", "repo/repository.xml\n");
        // The console stays open, so only the signal can end this launch.
        PulsarRoot.Launch l_launch = l_root.start("test");
        l_launch.await("[boot] Boot up completed", 0);
        // the console has run its login script and waits at its prompt
        l_launch.await("g! ", 0);

        // as Ctrl-C does: SIGTERM, with the output still read
        l_launch.process.toHandle().destroy();

        // The return value is ignored; the call only makes sure the process ends within the
        // timeout, and the exit code after SIGTERM is not checked.
        l_launch.exitCode();
        // The hook line's offset becomes the start of the next search, so the shutDownThread line
        // must come after it.
        int l_hook = l_launch.await("Shutdown Hook activated", 0);
        // logged by the hook once the framework has stopped
        l_launch.await("[shutDownThread:run] ", l_hook);
    }

    @Test
    void stopPulsarStopsTheFrameworkAndTheLauncherExits() throws Exception {
        PulsarRoot l_root = rootWithTestProfile("b");
        l_root.write("conf/profile-service.properties", "gosh.args=--nointeractive\n");
        // The class path joins the launcher jar in the root with the location holding
        // StopPulsarMain, so that class can run against the launcher's classes.
        String l_classPath = l_root.dir.resolve(PulsarRoot.LAUNCHER_JAR) + File.pathSeparator
                + Paths.get(StopPulsarMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The ProcessBuilder overload still runs the command in the root with merged output, and
        // names "service" as the profile.
        PulsarRoot.Launch l_launch = l_root.start(new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", l_classPath, StopPulsarMain.class.getName(), "service"));
        l_launch.await("[boot] Boot up completed", 0);

        l_launch.type("stop");

        assertEquals(0, l_launch.exitCode(), l_launch.output());
        // "Exiting Launcher" must follow the "[stopPulsar]" line.
        l_launch.await("Exiting Launcher", l_launch.await("[stopPulsar]", 0));
    }
}
