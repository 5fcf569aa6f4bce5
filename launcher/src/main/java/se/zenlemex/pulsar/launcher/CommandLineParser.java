/*
 * Splits launcher command-line words, once at construction, into option flags and plain arguments
 * for later lookup by CommandOptions. A word starting with "---" takes the next word as its value.
 * Any other word containing a dash-prefixed name of two or more characters becomes a flag without
 * a value, and a word with no such name is trimmed and kept as an argument. Names are lower-cased
 * when stored, matching the lower-case flagName each option carries.
 */
package se.zenlemex.pulsar.launcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandLineParser {

    public static final String OPTION_WITH_ARGUMENT_PREFIX = "---";
    private final Map<String, OptionValue> optionsMap = new HashMap<>();
    private final List<String> argumentsList = new ArrayList<>();
    private static final Pattern optionFlagPattern = Pattern.compile(
            "(?:^|\\s)-+([a-zA-Z0-9][a-zA-Z0-9-]+)");  // captures the flag name (at least two characters) of each word that starts with one or more dashes

    public CommandLineParser(String[] i_parts) {
        iterateParts(i_parts);
    }

    /**
     * True whether the flag was given with "---" and a value or with fewer dashes and none.
     */
    public boolean isEnabled(CommandOptions i_optionFlag) {

        return optionsMap.containsKey(i_optionFlag.flagName);
    }

    public List<String> getArguments() {
        return argumentsList;
    }

    /**
     * Returns null both when the flag is absent and when it was given without a value; for example
     * "--config a.cfg" stores config with a null value and leaves "a.cfg" as a plain argument.
     */
    public String getOptionArgument(CommandOptions i_optionFlag) {

        OptionValue l_optionValue = optionsMap.get(i_optionFlag.flagName);

        if (l_optionValue == null) {
            return null;
        }

        return l_optionValue.getOptionArgument();
    }

    private void iterateParts(String[] i_parts) {

        if (i_parts != null) {

            int l_partsIndex = 0;

            while (l_partsIndex < i_parts.length) {

                String l_currentPart = i_parts[l_partsIndex];

                // A part starting with "---" always consumes the next part as its argument; as the
                // last part it has none, which is a usage error.
                if (l_currentPart.startsWith(OPTION_WITH_ARGUMENT_PREFIX)) {

                    l_partsIndex++;
                    if (l_partsIndex == i_parts.length) {
                        throw new IllegalArgumentException("Option " + l_currentPart + " requires an argument");
                    }
                    String l_partArgument = i_parts[l_partsIndex];

                    // If the "---" word holds no valid name, such as "---x", nothing is stored but
                    // the next word is still consumed.
                    parsePartWithArgument(l_currentPart, l_partArgument);

                    l_partsIndex++;

                } else {

                    parsePart(l_currentPart);

                    l_partsIndex++;
                }
            }
        }
    }

    private void parsePartWithArgument(String i_part, String i_optionArgument) {

        Matcher l_matcher = optionFlagPattern.matcher(i_part);

        while (l_matcher.find()) {

            OptionValue l_optionValue = new OptionValue(i_optionArgument);

            // A repeated flag overwrites the earlier entry, so the last value wins.
            optionsMap.put(l_matcher.group(1).toLowerCase(), l_optionValue);
        }
    }

    private void parsePart(String i_part) {

        Matcher l_matcher = optionFlagPattern.matcher(i_part);

        boolean l_isOption = false;

        while (l_matcher.find()) {

            l_isOption = true;

            OptionValue l_optionValue = new OptionValue();

            optionsMap.put(l_matcher.group(1).toLowerCase(), l_optionValue);
        }

        // A single dash with a one-character name, such as "-v", does not match the pattern and
        // ends up as an argument.
        if (!l_isOption) {

            argumentsList.add(i_part.trim());
        }
    }

    private static class OptionValue {

        private final String optionArgument;

        public OptionValue() {
            this.optionArgument = null;
        }

        public OptionValue(String i_optionArgument) {
            this.optionArgument = i_optionArgument;
        }

        public String getOptionArgument() {
            return optionArgument;
        }
    }
}
