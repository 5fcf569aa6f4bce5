/*
 * Checks how BootProfile reads the pulsar.deploy.N framework properties and pulsar.start.modules.
 * A name gets the highest level it is listed on. A '!' prefix leaves a module not marked for start
 * unless start.modules names it. A name found only in start.modules gets no level and no profile
 * entry.
 */
package se.zenlemex.pulsar.module.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.launch.Framework;

class BootProfileTest {

    @Test
    void levelsStartMarksAndOverrides(@TempDir Path i_dir) throws Exception {
        // The odd spacing in " b , x" and "!b,!e" checks that names are trimmed around the commas.
        Framework l_framework = OsgiTestSupport.startFramework(i_dir,
                "pulsar.deploy.5", "a, !b,!e, c",
                "pulsar.deploy.7", "c",
                "pulsar.start.modules", " b , x");
        try {
            BootProfile l_profile = new BootProfile(l_framework.getBundleContext());

            assertEquals(Optional.of(5), l_profile.getStartLevel("a"));
            // a name on two levels takes the higher one, and stays listed on both
            assertEquals(Optional.of(7), l_profile.getStartLevel("c"));
            assertEquals(Optional.empty(), l_profile.getStartLevel("x"));
            // Levels come back in ascending order, one entry per property.
            assertEquals(Arrays.asList(5, 7), l_profile.getLevelSet().stream().collect(Collectors.toList()));
            // Four entries: a, b, e and c. c also stays listed at 5, even though its level is 7.
            assertEquals(4, l_profile.getBundlesForStartLevel(5).size());

            Map<String, Boolean> l_started = l_profile.getAllBundles().stream()
                    .collect(Collectors.toMap(i -> i.symbolicName, BootProfile.BundleProfileInfo::isMarkedForStart));
            // Four distinct names, a, b, e and c. x appears only in start.modules and adds no
            // entry.
            assertEquals(4, l_started.size());
            assertTrue(l_started.get("a"));
            assertTrue(l_started.get("b"), "pulsar.start.modules turns a '!' module on");
            assertFalse(l_started.get("e"));
            // Index 2 is e. Since it is not marked for start, its text keeps the '!' prefix.
            assertEquals("!e", l_profile.getBundlesForStartLevel(5).get(2).toString());
        } finally {
            l_framework.stop();
            l_framework.waitForStop(10000);
        }
    }
}
