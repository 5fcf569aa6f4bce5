/*
 * Checks property merging, where a "+" key prefix appends to the base value instead of replacing
 * it. It also checks the strict true test on string maps and ${name} reference resolution in
 * ReferableProperties, including how deep references may chain.
 */
package se.zenlemex.pulsar.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PropertyUtilTest {

    /**
     * Needs an even number of strings, each key followed by its value.
     */
    private static Properties properties(String... i_keyValues) {
        Properties l_properties = new Properties();
        for (int i = 0; i < i_keyValues.length; i += 2) {
            l_properties.setProperty(i_keyValues[i], i_keyValues[i + 1]);
        }
        return l_properties;
    }

    @Test
    void mergeOverridesAppendsAndKeepsBase() {
        Properties l_base = properties("a", "1", "list", "x", "kept", "k");
        // Expected: plain "a" replaces 1 with 2, "+list" appends y to x with ", " to give "x, y",
        // and "kept" survives from the base untouched.
        Properties l_merged = PropertyUtil.mergeProperties(l_base,
                properties("a", "2", "+list", "y", "+fresh", "z"));

        assertEquals("2", l_merged.getProperty("a"));
        assertEquals("x, y", l_merged.getProperty("list"));
        // appending to a key the base lacks just sets it
        assertEquals("z", l_merged.getProperty("fresh"));
        assertEquals("k", l_merged.getProperty("kept"));

        // The converted map is expected to hold plain keys only, so no "+"-prefixed key leaks out
        // of the merge.
        Map<String, String> l_map = PropertyUtil.propertiesToStringMap(l_merged);
        assertEquals("k", l_map.get("kept"));
        assertFalse(l_map.containsKey("+list"));
    }

    @Test
    void propertyIsTrueOnlyForTrue() {
        // Surrounding spaces and letter case are ignored, so " TRUE " counts, but another word
        // such as "yes", or a missing key, counts as false.
        assertTrue(PropertyUtil.isPropertyTrue(Collections.singletonMap("f", " TRUE "), "f"));
        assertFalse(PropertyUtil.isPropertyTrue(Collections.singletonMap("f", "yes"), "f"));
        assertFalse(PropertyUtil.isPropertyTrue(Collections.emptyMap(), "f"));
    }

    @Test
    void referencesAreResolvedThroughDefaults() {
        // "storage" resolves both references to "/opt/p/rt-x", while "${root" has no closing brace
        // and stays as written, and an unknown name keeps its placeholder.
        ReferableProperties l_properties = new ReferableProperties(
                properties("root", "/opt/p", "storage", "${root}/${name}-x", "name", "rt", "open", "${root"));

        assertEquals("/opt/p/rt-x", l_properties.getProperty("storage"));
        assertEquals("${root", l_properties.getProperty("open"));
        assertEquals("${unknown}", new ReferableProperties(properties("u", "${unknown}")).getProperty("u"));
    }

    @Test
    void referenceDepthIsLimited() {
        Properties l_chain = properties("p6", "end");
        // Builds the chain p0 -> p1 -> ... -> p5 -> p6, where p6 is "end".
        for (int i = 0; i < 6; i++) {
            l_chain.setProperty("p" + i, "${p" + (i + 1) + "}");
        }
        ReferableProperties l_properties = new ReferableProperties(l_chain);

        // From p1 it takes five substitutions to reach "end". From p0 a sixth would be needed, and
        // resolution stops at "${p6}", so five is the allowed depth. A property that refers to
        // itself likewise stays unresolved rather than looping.
        assertEquals("end", l_properties.getProperty("p1"));
        assertEquals("${p6}", l_properties.getProperty("p0"));
        assertEquals("${self}", new ReferableProperties(properties("self", "${self}")).getProperty("self"));
    }
}
