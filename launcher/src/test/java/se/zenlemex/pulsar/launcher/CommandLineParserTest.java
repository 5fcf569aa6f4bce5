/*
 * Checks how the launcher's command-line parser sorts words into enabled flags, option arguments
 * and plain profile arguments, and that the generated usage text names every option. Each test
 * builds its own parser or help string, so the tests share no state.
 */
package se.zenlemex.pulsar.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CommandLineParserTest {

    @Test
    void flagsArgumentOptionsAndProfilesAreSeparated() {
        // "---config" takes the next word as its argument, so "a.cfg,b.cfg" is consumed there and
        // never reaches the profile list, and "Test " is expected back trimmed to "Test".
        CommandLineParser l_parser = new CommandLineParser(new String[] {
                "--upgrade-launcher", "dev", "---config", "a.cfg,b.cfg", "--start-and-exit", "Test " });

        assertTrue(l_parser.isEnabled(CommandOptions.UPGRADE_LAUNCHER));
        assertTrue(l_parser.isEnabled(CommandOptions.START_AND_EXIT));
        assertTrue(l_parser.isEnabled(CommandOptions.CONFIG));
        assertFalse(l_parser.isEnabled(CommandOptions.HELP));
        assertEquals("a.cfg,b.cfg", l_parser.getOptionArgument(CommandOptions.CONFIG));
        assertNull(l_parser.getOptionArgument(CommandOptions.UPGRADE_LAUNCHER));
        // plain words are profiles, trimmed; the argument of "---config" is not one
        assertEquals(Arrays.asList("dev", "Test"), l_parser.getArguments());
    }

    @Test
    void singleLetterWordIsAnArgumentNotAFlag() {
        // "-v" has one dash and one letter, so it is expected among the plain arguments, while
        // "-help" is expected to enable HELP.
        CommandLineParser l_parser = new CommandLineParser(new String[] { "-v", "-help" });

        assertEquals(Arrays.asList("-v"), l_parser.getArguments());
        assertTrue(l_parser.isEnabled(CommandOptions.HELP));
    }

    @Test
    void helpListsEveryOptionWithItsArgument() {
        String l_help = CommandOptions.formatHelp("1.2.3");

        assertTrue(l_help.startsWith("Usage:\n java -jar pulsar.launcher-1.2.3.jar "));
        assertTrue(l_help.contains("[---script <SCRIPTFILE>]"));
        assertTrue(l_help.contains("[--upgrade-launcher]"));
        // Looping over values() makes this fail whenever an option is added without appearing in
        // the help text; the flag name is passed as the failure message.
        for (CommandOptions c : CommandOptions.values()) {
            assertTrue(l_help.contains(c.flagName), c.flagName);
        }
    }
}
