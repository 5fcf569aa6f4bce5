/*
 * Tests CommandParser with a deploy definition that takes one positional argument, bundles, and
 * the flags dry-run and force. It covers how flags are separated from positionals, which inputs
 * are rejected, and the layout of the usage text.
 */
package se.zenlemex.pulsar.module.boot.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class CommandParserTest {

    private final CommandParser.CommandDefinition deploy = CommandParser.CommandDefinition.of("pulsar:deploy",
            Collections.singletonList("bundles"), Arrays.asList("dry-run", "force"), "Deploy.\nSecond line.");

    @Test
    void flagsAndPositionalArgumentsAreSeparated() throws Exception {
        // The blank argument is ignored, the repeated flag is accepted, and "a,b" stays one
        // positional value.
        CommandParser.CommandArguments l_args = CommandParser.of(deploy).parse(new String[] { " ", "-dry-run", "a,b", "-dry-run" });

        assertTrue(l_args.isFlagSet("dry-run"));
        assertFalse(l_args.isFlagSet("force"));
        assertEquals("a,b", l_args.getArgument("bundles"));
        // The positional can be read by name and by index 1 alike.
        assertEquals("a,b", l_args.getArgument(1));
    }

    @Test
    void wrongCountOrUnknownFlagGivesTheUsage() {
        // No positional, two positionals, and an unknown flag each throw, and each exception
        // carries the command's usage text.
        for (String[] l_bad : new String[][] { {}, { "a", "b" }, { "-fast", "a" } }) {
            CommandParser.CommandArgumentSyntaxException l_e = assertThrows(CommandParser.CommandArgumentSyntaxException.class,
                    () -> CommandParser.of(deploy).parse(l_bad));
            assertEquals(deploy.commandUsage(), l_e.usage());
        }
        assertTrue(deploy.commandUsage().startsWith("pulsar:deploy "));
        // Each line of the description is put on its own line and indented with a tab.
        assertTrue(deploy.commandUsage().endsWith("<bundles>\n\tDeploy.\n\tSecond line."));
    }
}
