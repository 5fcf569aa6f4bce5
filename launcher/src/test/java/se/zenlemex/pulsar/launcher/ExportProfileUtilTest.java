/*
 * Checks how export-profile lines become package export directives, printed as the name, then an
 * optional uses clause, then an optional version. It also checks how a policy file of such lines
 * is joined into one property value.
 */
package se.zenlemex.pulsar.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportProfileUtilTest {

    @Test
    void lineWithVersionAndUses() {
        // Leading spaces are ignored, and the words after the version, "org.c, org.d", are
        // expected back inside the quoted uses list without the space.
        ExportProfileUtil.ExportDirective l_directive = ExportProfileUtil.parseProfileLine("  org.a.b 1.2.0 org.c, org.d");
        StringBuilder l_sb = new StringBuilder();
        l_directive.appendTo(l_sb);

        assertEquals("org.a.b;uses:=\"org.c,org.d\";version=1.2.0", l_sb.toString());
    }

    @Test
    void dashMeansNoVersionAndBadLinesAreNull() {
        StringBuilder l_sb = new StringBuilder();
        // A version of "-" leaves the version out, while a line with only a package name, or an
        // empty line, is expected to give null.
        ExportProfileUtil.parseProfileLine("javax.net -").appendTo(l_sb);

        assertEquals("javax.net", l_sb.toString());
        assertNull(ExportProfileUtil.parseProfileLine("javax.net"));
        assertNull(ExportProfileUtil.parseProfileLine(""));
    }

    @Test
    void policyFileSkipsCommentsAndBlankLines(@TempDir Path i_dir) throws IOException {
        Path l_file = i_dir.resolve("export.conf");
        // The comment lines, including the indented one, and the blank line are expected to be
        // skipped, leaving two directives joined by ", ".
        Files.write(l_file, ("# comment 1.0\n\norg.a 1.0\n   # indented comment\norg.b - org.a\n").getBytes());

        assertEquals("org.a;version=1.0, org.b;uses:=\"org.a\"",
                     ExportProfileUtil.loadExportPolicy(l_file.toUri().toURL()).toPropertyValue());
    }
}
