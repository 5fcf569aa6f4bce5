/*
 * Checks how repository references become URLs relative to a repository directory, how a directory
 * is scanned for pack files and link files, and whether a URL can be read.
 */
package se.zenlemex.pulsar.launcher.exported;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryUtilTest {

    @Test
    void referencesResolveAgainstTheRepositoryDirectory(@TempDir Path i_dir) {
        File l_dir = i_dir.toFile();
        String l_home = new File(System.getProperty("user.home")).toURI().toString();

        // Expected: a full URL comes back unchanged, and a relative path is resolved against the
        // given directory with ".." collapsed. A leading "~/" is replaced by the user's home, and
        // an absolute path becomes a file URI.
        assertEquals("http://host/repo.xml", RepositoryUtil.processRepositoryURL(l_dir, "http://host/repo.xml").toString());
        assertEquals(new File(l_dir, "b/repository.xml").toURI().toString(),
                     RepositoryUtil.processRepositoryURL(l_dir, "a/../b/repository.xml").toString());
        assertEquals(l_home + "repo/repository.xml",
                     RepositoryUtil.processRepositoryURL(l_dir, "~/repo/repository.xml").toString());
        assertEquals(new File("/abs/repository.xml").toURI().toString(),
                     RepositoryUtil.processRepositoryURL(l_dir, "/abs/repository.xml").toString());
    }

    @Test
    void packsAndLinksAreFound(@TempDir Path i_dir) throws IOException {
        // Expected results: the .pulsar file as a pulsarpack URL for its root, and the first line
        // of the link file, trimmed and resolved against the directory. The .jar file and the link
        // holding only a blank line add nothing, and lines after the first are ignored.
        Files.createFile(i_dir.resolve("app.pulsar"));
        Files.createFile(i_dir.resolve("other.jar"));
        Files.write(i_dir.resolve("local.pulsarlink"), "  repo/repository.xml \nignored\n".getBytes());
        Files.write(i_dir.resolve("empty.pulsarlink"), "\n".getBytes());

        List<String> l_found = RepositoryUtil.scanForPulsarPackRepositoriesAndLinks(i_dir.toFile());

        // Exactly two entries are expected, with the pack entry asserted before the link entry.
        assertEquals(2, l_found.size());
        assertEquals("pulsarpack:/app.pulsar!/", l_found.get(0));
        assertEquals(i_dir.resolve("repo/repository.xml").toFile().toURI().toString(), l_found.get(1));
    }

    @Test
    void availabilityMeansReadable(@TempDir Path i_dir) throws IOException {
        Path l_file = Files.write(i_dir.resolve("repository.xml"), "<repository/>".getBytes());

        // An existing file counts as available, while a missing file or a string that is not a URL
        // gives false instead of throwing.
        assertTrue(RepositoryUtil.isAvailable(l_file.toUri().toString()));
        assertFalse(RepositoryUtil.isAvailable(i_dir.resolve("missing.xml").toUri().toString()));
        assertFalse(RepositoryUtil.isAvailable("no url"));
    }
}
