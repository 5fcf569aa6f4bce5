/*
 * Reads a line-based export profile from a URL and turns each matching line into an
 * ExportDirective holding a package name, an optional version and a list of used packages.
 * loadExportPolicy feeds each line through parseProfileLine, keeps the non-null results in file
 * order and wraps them in an ExportPolicy. toPropertyValue then renders them as a list of package
 * clauses with uses:= and version= attributes. Lines that do not fit the expected pattern are
 * skipped without error.
 */
package se.zenlemex.pulsar.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportProfileUtil {

    //<editor-fold desc="Export Policy classes">
    public static class ExportPolicy {

        private final List<ExportDirective> exportDirectives;

        public ExportPolicy(List<ExportDirective> i_exportDirectives) {
            this.exportDirectives = i_exportDirectives;
        }

        public List<ExportDirective> getExportDirectives() {
            return exportDirectives;
        }

        /**
         * Joins directives with ", " in list order; an empty list yields an empty string.
         */
        public String toPropertyValue() {
            StringBuilder l_stringBuilder = new StringBuilder();
            boolean l_first = true;
            for (ExportDirective e : exportDirectives) {
                if (!l_first) {
                    l_stringBuilder.append(", ");
                }
                e.appendTo(l_stringBuilder);
                l_first = false;
            }

            return l_stringBuilder.toString();
        }
    }

    public static class ExportDirective {
        private final String packageName;
        private final String version;
        private final String[] uses;

        public ExportDirective(String i_packageName, String i_version, String[] i_uses) {
            this.packageName = i_packageName;
            this.version = i_version;
            this.uses = i_uses;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getVersion() {
            return version;
        }

        public String[] getUses() {
            return uses;
        }

        /**
         * Writes one clause, e.g. package a.b with uses [c.d, e.f] and version 1.0 becomes
         * a.b;uses:="c.d,e.f";version=1.0; uses must be non-null since its length is read.
         */
        public void appendTo(StringBuilder i_stringBuilder) {
            i_stringBuilder.append(packageName);
            if (uses.length > 0) {
                i_stringBuilder.append(";uses:=\"");
                joinAndAppend(i_stringBuilder, uses);
                i_stringBuilder.append("\"");
            }
            // A null or empty version, including the "-" placeholder that parseProfileLine turns
            // into null, omits the version attribute.
            if (version != null && version.length() > 0) {
                i_stringBuilder.append(";version=").append(version);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Static members">
    private static final Pattern CONFIG_LINE_MATCHER = Pattern.compile(
            "^\\s*([\\w\\.]+)\\s+([\\d\\.\\w]+|-)\\s*([\\w\\.,\\s]*)$");
    private static final Pattern COMMENT_LINE_MATCHER = Pattern.compile(
            "^\\s*#");
    //</editor-fold>

    //<editor-fold desc="Static methods">
    /**
     * Reads a configuration file and returns a list of export directives from
     * it.
     *
     * @param i_url Url to configuration file to read.
     * @return {@code ExportPolicy} containing the read policy.
     * @throws IOException if the file can't be read properly.
     */
    public static ExportPolicy loadExportPolicy(URL i_url) throws IOException {

        List<ExportDirective> l_exportDirectives = new ArrayList<>();

        try (
                BufferedReader l_bufferedReader = new BufferedReader(
                        new InputStreamReader(
                                i_url.openStream()))) {
            String l_line = null;
            while ((l_line = l_bufferedReader.readLine()) != null) {

                if (COMMENT_LINE_MATCHER.matcher(l_line).matches()) {
                    continue;  // Comment line found.
                }
                // Lines not matching CONFIG_LINE_MATCHER, such as blank lines or "#" comment text,
                // give null and are dropped.
                ExportDirective l_exportDirective = parseProfileLine(l_line);

                if (l_exportDirective != null) {
                    l_exportDirectives.add(l_exportDirective);
                }
            }
        }

        return new ExportPolicy(l_exportDirectives);
    }

    public static ExportDirective parseProfileLine(String i_profileLine) {

        // A line must be a name of word characters and dots, whitespace, then a version token or
        // "-", then an optional run of names, commas and whitespace; e.g. "a.b 1.0 c.d, e.f" gives
        // a.b, 1.0 and "c.d, e.f".
        Matcher l_matcher = CONFIG_LINE_MATCHER.matcher(i_profileLine);

        if (l_matcher.matches()) {
            String l_packageName = l_matcher.group(1);
            String l_version = l_matcher.group(2);
            if ("-".equals(l_version)) {
                l_version = null;
            }
            // Group 3 may be empty, which getSplitArray turns into an empty array rather than
            // null.
            String[] l_uses = getSplitArray(l_matcher.group(3));

            return new ExportDirective(l_packageName, l_version, l_uses);
        }

        return null;
    }

    private static String[] getSplitArray(String i_arrayString) {

        // Splits on commas with any surrounding whitespace and trims each piece, so "c.d , e.f "
        // gives [c.d, e.f]; String.split drops trailing empty entries, so a trailing comma adds
        // nothing.
        String[] l_array
                         = i_arrayString.length() > 0
                ? i_arrayString.split("\\s*,\\s*")
                : new String[0];

        for (int i = 0; i < l_array.length; i++) {
            l_array[i] = l_array[i].trim();
        }

        return l_array;
    }

    /**
     * Joins with a bare comma and no space, unlike the ", " placed between whole directives.
     */
    private static void joinAndAppend(StringBuilder i_stringBuilder, String[] i_stringArray) {

        boolean l_first = true;

        for (String s : i_stringArray) {

            if (!l_first) {
                i_stringBuilder.append(",");
            }
            i_stringBuilder.append(s);
            l_first = false;
        }
    }
    //</editor-fold>
}
