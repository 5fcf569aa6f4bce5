/*
 * A Properties subclass whose getProperty replaces ${name} references in a value with that
 * property's own resolved value, recursing up to five levels deep.
 */
package se.zenlemex.pulsar.launcher;

import java.util.Properties;

@SuppressWarnings("serial")
public class ReferableProperties extends Properties {
    private final static String reference_prefix = "${";
    private final static String reference_suffix = "}";
    private final static int max_reference_depth = 5;


    public ReferableProperties() {
        super();
    }

    public ReferableProperties(Properties defaults) {
        super(defaults);
    }

    @Override
    public String getProperty(String i_key) {
        return getProperty(i_key, 0);
    }

    /**
     * Example: a="${b}/x" and b="/opt" gives "/opt/x". A reference to a missing key, or an opening
     * "${" with no closing brace, returns the value as built so far, leaving that reference and
     * every later one unresolved.
     */
    private String getProperty(String i_key, int i_depth) {
        String l_value = super.getProperty(i_key);

        if (l_value != null) {
            int l_beginIndex = 0;
            int l_startName = l_value.indexOf(reference_prefix, l_beginIndex);

            while (l_startName != -1) {
                // A lookup at depth 5 returns its value with references untouched, which also
                // stops cycles such as a="${a}".
                if (i_depth + 1 > max_reference_depth)
                    return l_value;

                int l_endName = l_value.indexOf(reference_suffix, l_startName);
                if (l_endName == -1)
                    return l_value;

                String l_name = l_value.substring(l_startName + reference_prefix.length(), l_endName);
                String l_dereferencedValue = getProperty(l_name, i_depth + 1);

                if (l_dereferencedValue == null)
                    return l_value;

                String l_newValue = l_startName > 0 ? l_value.substring(0, l_startName) : "";
                l_newValue += l_dereferencedValue;
                // Scanning resumes after the substituted text, which the recursive call has
                // already resolved, so it is not scanned again.
                l_beginIndex = l_newValue.length();
                l_newValue += l_value.substring(l_endName + reference_suffix.length());
                l_value = l_newValue;

                l_startName = l_value.indexOf(reference_prefix, l_beginIndex);
            }
        }

        return l_value;

    }

}
