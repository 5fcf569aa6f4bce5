/*
 * Integration tests of the pulsar:* gogo commands, each run against a Pulsar launched for that
 * test with two repositories. One is the packed test.pulsar holding a and b; the other is a folder
 * repository holding d, reached through linked.pulsarlink. The profile deploys a at 10, c at 20
 * (in neither repository at launch) and d at 30. Setup waits for the boot to complete, and after
 * each test "stop 0" must end the launcher with exit code 0. Tests change the repositories while
 * Pulsar runs, by repacking test.pulsar with repack or by rewriting the linked folder.
 */
package se.zenlemex.pulsar.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.zenlemex.pulsar.module.boot.OsgiTestSupport;

/**
 * The pulsar:* shell commands, typed at the gogo console of the launched Pulsar.
 */
class ShellCommandsIT {

    @TempDir
    Path dir;

    private PulsarRoot root;
    private PulsarRoot.Launch launch;
    /**
     * These hold the values module returns for a 1.0.0 and b 1.0.0, kept so repack can list them
     * again.
     */
    private String a1, b1;

    @BeforeEach
    void launchWithAPack() throws Exception {
        root = PulsarRoot.copyOfDist(dir.resolve("pulsar"));
        Path l_repo = dir.resolve("repo");
        a1 = OsgiTestSupport.module(l_repo, "a", "1.0.0", null);
        b1 = OsgiTestSupport.module(l_repo, "b", "1.0.0", "a");
        OsgiTestSupport.repository(l_repo, a1, b1);
        root.pack("test.pulsar", l_repo);
        // The linked repository lives inside the root, and the .pulsarlink file names its
        // repository.xml relative to the root.
        Path l_linked = root.dir.resolve("repos/linked");
        OsgiTestSupport.repository(l_linked, OsgiTestSupport.module(l_linked, "d", "1.0.0", null));
        root.write("linked.pulsarlink", "repos/linked/repository.xml\n");
        root.write("conf/profile-test.properties", "pulsar.deploy.10=a\npulsar.deploy.20=c\npulsar.deploy.30=d\n");
        launch = root.start("test");
        launch.await("[boot] Boot up completed", 0);
    }

    @AfterEach
    void stop() throws Exception {
        // This runs after every test, failed or not, and stopping the system bundle ends the
        // launcher.
        launch.type("stop 0");
        assertEquals(0, launch.exitCode());
    }

    /** Replaces the pack with one holding these resources besides a 1.0.0 and b 1.0.0. */
    private void repack(String... i_resources) throws Exception {
        Path l_repo = dir.resolve("repo");
        // The first two slots take a1 and b1, then the given resources follow; repack(x, y) gives
        // [a1, b1, x, y].
        String[] l_all = new String[i_resources.length + 2];
        l_all[0] = a1;
        l_all[1] = b1;
        System.arraycopy(i_resources, 0, l_all, 2, i_resources.length);
        // The same repo folder is rewritten and the same test.pulsar is overwritten while Pulsar
        // keeps running.
        OsgiTestSupport.repository(l_repo, l_all);
        root.pack("test.pulsar", l_repo);
    }

    @Test
    void helpAndDeploy() throws Exception {
        String l_help = launch.command("pulsar:help");
        // The trailing space makes each name match as a whole command name in the help text.
        for (String c : new String[] { "pulsar:deploy ", "pulsar:upgradeProfile ", "pulsar:upgradeInstalled ", "pulsar:adjustLevels " }) {
            assertTrue(l_help.contains(c), l_help);
        }
        assertTrue(l_help.contains("<bundles>\n\tDeploy the latest versions available"), l_help);

        // Called without the bundle list, the command prints its usage.
        assertTrue(launch.command("pulsar:deploy").contains("pulsar:deploy -"), "usage without the bundle list");

        // A dry run lists b as a resource to install but installs nothing, as the later `lb`
        // confirms.
        String l_dryRun = launch.command("pulsar:deploy -dry-run b");
        assertTrue(l_dryRun.contains("Deployment successful (dry run)\nResources that would be installed:\n  b 1.0.0"), l_dryRun);
        assertFalse(launch.command("pulsar:deploy nosuch").contains("Resources"));
        assertFalse(launch.command("lb").contains("|b (1.0.0)"));

        String l_deploy = launch.command("pulsar:deploy b");
        assertTrue(l_deploy.contains("Deployment successful\nResources to install:\n  b 1.0.0"), l_deploy);
        // A bundle deployed from the shell gets level 100 rather than a profile level.
        assertTrue(launch.command("lb").contains("|Active     |  100|b (1.0.0)|1.0.0"));
    }

    @Test
    void upgradesAndLevelAdjustment() throws Exception {
        launch.command("pulsar:deploy b");
        // Besides a 2.0.0, the repacked file now holds c, which the profile names but no
        // repository had at launch.
        repack(OsgiTestSupport.module(dir.resolve("repo"), "a", "2.0.0", null),
               OsgiTestSupport.module(dir.resolve("repo"), "c", "1.0.0", null));
        // published to the .pulsarlink folder repository while Pulsar runs
        Path l_linked = root.dir.resolve("repos/linked");
        OsgiTestSupport.repository(l_linked, OsgiTestSupport.module(l_linked, "d", "1.0.0", null),
                                   OsgiTestSupport.module(l_linked, "d", "1.5.0", null));

        // upgradeProfile installs the newest versions of the profile's modules from both
        // repositories: a 2.0.0, c 1.0.0 and d 1.5.0. b is outside the profile, so it is not
        // touched.
        String l_profile = launch.command("pulsar:upgradeProfile");
        assertTrue(l_profile.contains("\n  a 2.0.0") && l_profile.contains("\n  c 1.0.0"), l_profile);
        assertTrue(l_profile.contains("\n  d 1.5.0"), l_profile);
        assertFalse(l_profile.contains("b 1.0.0"));
        String l_list = launch.command("lb");
        assertTrue(l_list.contains("|Active     |   10|a (2.0.0)|2.0.0"), l_list);
        assertTrue(l_list.contains("|Active     |   20|c (1.0.0)|1.0.0"), l_list);
        assertTrue(l_list.contains("|Active     |   30|d (1.5.0)|1.5.0"), l_list);
        // The output holds no [refreshRepository] line, even though both repositories changed
        // since launch.
        assertFalse(launch.output().contains("[refreshRepository]"), launch.output());

        // Only b gains a newer version, 1.1.0, so upgradeInstalled has exactly this one to
        // install.
        repack(OsgiTestSupport.module(dir.resolve("repo"), "a", "2.0.0", null),
               OsgiTestSupport.module(dir.resolve("repo"), "c", "1.0.0", null),
               OsgiTestSupport.module(dir.resolve("repo"), "b", "1.1.0", "a"));
        assertTrue(launch.command("pulsar:upgradeInstalled").contains("Resources to install:\n  b 1.1.0"));
        assertTrue(launch.command("lb").contains("|Active     |  100|b (1.1.0)|1.1.0"));

        // At first every level fits, so nothing is adjusted. After a is moved to 150, b, which
        // imports a and sits at 100, is raised to 150: one bundle adjusted.
        assertTrue(launch.command("pulsar:adjustLevels").contains("Adjusted start level of 0 bundles."));
        launch.command("bundlelevel -s 150 a");
        assertTrue(launch.command("pulsar:adjustLevels").contains("Adjusted start level of 1 bundles."));
        assertTrue(launch.command("lb").contains("|  150|b (1.1.0)|1.1.0"));
    }
}
