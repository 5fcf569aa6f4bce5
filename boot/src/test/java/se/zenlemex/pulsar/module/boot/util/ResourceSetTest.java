/*
 * Builds an OBR repository holding a at 1.0.0 and 2.0.0 plus b. It then checks that ResourceSet
 * can hold several versions of one name through add, while addOrReplace and addOrReplaceAll leave
 * one resource per name and return what they displaced.
 */
package se.zenlemex.pulsar.module.boot.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resource;
import org.apache.felix.bundlerepository.impl.RepositoryAdminImpl;
import org.apache.felix.utils.log.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;

import se.zenlemex.pulsar.module.boot.OsgiTestSupport;

class ResourceSetTest {

    @Test
    void addOrReplaceKeepsOneVersionPerName(@TempDir Path i_dir) throws Exception {
        Framework l_framework = OsgiTestSupport.startFramework(i_dir.resolve("fw"));
        try {
            Path l_repo = i_dir.resolve("repo");
            RepositoryAdmin l_admin = new RepositoryAdminImpl(l_framework.getBundleContext(), new Logger(l_framework.getBundleContext()));
            l_admin.addRepository(OsgiTestSupport.repository(l_repo,
                    OsgiTestSupport.module(l_repo, "a", "1.0.0", null),
                    OsgiTestSupport.module(l_repo, "a", "2.0.0", null),
                    OsgiTestSupport.module(l_repo, "b", "1.0.0", null)));
            // Looked up by LDAP filter; taking [0] assumes exactly one match in this repository.
            Resource l_a1 = l_admin.discoverResources("(&(symbolicname=a)(version=1.0.0))")[0];
            Resource l_a2 = l_admin.discoverResources("(&(symbolicname=a)(version=2.0.0))")[0];
            Resource l_b = l_admin.discoverResources("(symbolicname=b)")[0];

            ResourceSet l_set = ResourceSet.of(Arrays.asList(l_a1, l_b));
            l_set.add(l_a2);
            assertTrue(l_set.hasMultipleVersions());
            // After add, two resources, a1 and a2, share the name a.
            assertEquals(2, l_set.getResourcesWithMultipleVersions().size());

            List<Resource> l_replaced = l_set.addOrReplace(l_a2);
            // Both earlier a entries, a1 and the a2 just added, are reported as replaced, and a
            // single a2 stays in the set.
            assertEquals(2, l_replaced.size());
            assertFalse(l_set.hasMultipleVersions());
            // Two resources remain: a2 and b.
            assertEquals(2, l_set.size());
            assertEquals(new Version("2.0.0"), l_set.getBySymbolicName("a").get(0).getVersion());

            // Replacing does not compare versions, so the older a1 displaces a2.
            assertEquals(Collections.singletonList(l_a2), l_set.addOrReplaceAll(Collections.singletonList(l_a1)));
            // remove returns every resource that matches the predicate, here only b.
            assertEquals(Collections.singletonList(l_b), l_set.remove(r -> r.getSymbolicName().equals("b")));
            // After the removal only the name a remains.
            assertEquals(Collections.singleton("a"), l_set.getSymbolicNames());
        } finally {
            l_framework.stop();
            l_framework.waitForStop(10000);
        }
    }
}
