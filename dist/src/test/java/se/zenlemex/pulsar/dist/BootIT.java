/*
 * Integration tests that copy the assembled Pulsar into a temporary folder, pack a generated
 * module repository into test.pulsar, write a profile, and launch the real launcher process. The
 * first test reads the gogo `lb` listing to check each module's start level and state. The second
 * launches the same root three times in a row and checks that an installed module keeps its
 * version until `--upgrade-modules` is given. JUnit gives each test its own temporary folder, so
 * nothing carries over between tests.
 */
package se.zenlemex.pulsar.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.zenlemex.pulsar.module.boot.OsgiTestSupport;

/**
 * What the boot deploys from the profile at launch, in the launched Pulsar.
 */
class BootIT {

    /**
     * The Pulsar copy and the repository live here as the sibling folders "pulsar" and "repo".
     */
    @TempDir
    Path dir;

    @Test
    void profileModulesGetTheirLevelsUpToTheTargetLevel() throws Exception {
        PulsarRoot l_root = PulsarRoot.copyOfDist(dir.resolve("pulsar"));
        Path l_repo = dir.resolve("repo");
        // d imports g's package and e imports f's, so g and f come in as dependencies without a
        // profile entry; g also carries a Pulsar-StartLevel header of 15.
        OsgiTestSupport.repository(l_repo,
                OsgiTestSupport.module(l_repo, "a", "1.0.0", null),
                OsgiTestSupport.module(l_repo, "c", "1.0.0", null),
                OsgiTestSupport.module(l_repo, "d", "1.0.0", "g"),
                OsgiTestSupport.module(l_repo, "e", "1.0.0", "f"),
                OsgiTestSupport.module(l_repo, "f", "1.0.0", null),
                OsgiTestSupport.module(l_repo, "g", "1.0.0", null, "Pulsar-StartLevel", "15"),
                OsgiTestSupport.module(l_repo, "h", "1.0.0", null));
        // The pack lands in the root as test.pulsar, where the launch offers it as a repository.
        l_root.pack("test.pulsar", l_repo);
        // Each pulsar.deploy.N entry puts its modules at level N. The '!'-marked c is never
        // installed, while e is still deployed at 30. With the target level at 25, e stays
        // Resolved, and modules with no other level get 5.
        l_root.write("conf/profile-test.properties", "pulsar.deploy.1=h\npulsar.deploy.10=a\npulsar.deploy.20=!c, d\npulsar.deploy.30=!e\n"
                + "pulsar.start.modules=e\npulsar.start.target.startlevel=25\npulsar.start.default.module.startlevel=5\n");
        // Without --start-and-exit the launcher keeps its console open, so the test can type gogo
        // commands and must stop the framework itself.
        PulsarRoot.Launch l_launch = l_root.start("test");
        l_launch.await("[boot] Boot up completed", 0);

        // `lb` lists bundles as state, level and name columns; command returns only the text up to
        // the next prompt.
        String l_list = l_launch.command("lb");
        // Stopping bundle 0, the system bundle, ends the launcher, which must exit with 0.
        l_launch.type("stop 0");
        assertEquals(0, l_launch.exitCode());

        assertTrue(l_list.contains("START LEVEL 25"), l_list);
        assertTrue(l_list.contains("|Active     |   10|a (1.0.0)|1.0.0"), l_list);
        // installed while the framework stays at the boot's level
        assertTrue(l_list.contains("|Active     |    1|h (1.0.0)|1.0.0"), l_list);
        // d is not affected by the '!c' beside it in the same entry.
        assertTrue(l_list.contains("|Active     |   20|d (1.0.0)|1.0.0"), l_list);
        // outside the profile: the header's level, else the default level
        assertTrue(l_list.contains("|Active     |   15|g (1.0.0)|1.0.0"), l_list);
        assertTrue(l_list.contains("|Active     |    5|f (1.0.0)|1.0.0"), l_list);
        // '!e' is deployed as pulsar.start.modules names it, but its level is above the target
        assertTrue(l_list.contains("|Resolved   |   30|e (1.0.0)|1.0.0"), l_list);
        // The '!'-marked c is neither installed nor listed.
        assertFalse(l_list.contains("c (1.0.0)"), l_list);
    }

    @Test
    void installedModulesAreUpgradedOnlyWithUpgradeModules() throws Exception {
        PulsarRoot l_root = PulsarRoot.copyOfDist(dir.resolve("pulsar"));
        Path l_repo = dir.resolve("repo");
        String l_a1 = OsgiTestSupport.module(l_repo, "a", "1.0.0", null);
        OsgiTestSupport.repository(l_repo, l_a1);
        l_root.pack("test.pulsar", l_repo);
        l_root.write("conf/profile-test.properties", "pulsar.deploy.10=a\n");
        // exitCode waits for the process to end first. The later await still finds its line,
        // because after the process dies it rereads once more following a short pause.
        PulsarRoot.Launch l_first = l_root.start("--start-and-exit", "test");
        assertEquals(0, l_first.exitCode());
        l_first.await("[moduleChanged] STARTED\ta/1.0.0", 0);

        // The rewritten repository holds a 1.0.0 (the reused l_a1) and a 2.0.0, and repacking
        // overwrites test.pulsar.
        OsgiTestSupport.repository(l_repo, l_a1, OsgiTestSupport.module(l_repo, "a", "2.0.0", null));
        l_root.pack("test.pulsar", l_repo);
        PulsarRoot.Launch l_kept = l_root.start("--start-and-exit", "test");
        assertEquals(0, l_kept.exitCode());
        // Without the flag the installed a 1.0.0 is started again even though 2.0.0 is available.
        assertTrue(l_kept.output().contains("[moduleChanged] STARTED\ta/1.0.0"), l_kept.output());

        PulsarRoot.Launch l_upgraded = l_root.start("--upgrade-modules", "--start-and-exit", "test");
        assertEquals(0, l_upgraded.exitCode());
        // The --upgrade-modules flag moves a from 1.0.0 to 2.0.0, reported as UPDATED.
        assertTrue(l_upgraded.output().contains("[moduleChanged] UPDATED\ta/2.0.0"), l_upgraded.output());
    }
}
