/*
 * Parses an array of command-line tokens against one command definition. Each trimmed, non-empty
 * token that matches the dash-prefixed flag pattern becomes a flag name, and every other token
 * becomes a positional argument, kept in order. The definition checks the number of positionals
 * and that every flag is allowed. If the check fails, parse throws an exception that carries the
 * definition's usage text. Otherwise it returns an accessor that reads positionals by 1-based
 * index or by declared name.
 */
package se.zenlemex.pulsar.module.boot.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CommandParser {

    public static class CommandDefinition {
        private final String command;
        private final List<String> positionalParams;
        private final Set<String> optionalFlags;
        private final String help;

        private CommandDefinition(String i_command, List<String> i_positionalParams, Set<String> i_optionalFlags, String i_help) {
            this.command = i_command;
            this.positionalParams = i_positionalParams;
            this.optionalFlags = i_optionalFlags;
            this.help = i_help;
        }

        public static CommandDefinition of(String i_command, List<String> i_positionalParams, List<String> i_optionalFlags, String i_help) {
            // The flag list is copied into a set, so repeated flag names collapse and argUsage
            // lists them in the set's iteration order rather than the given order.
            return new CommandDefinition(i_command, i_positionalParams, new HashSet<>(i_optionalFlags), i_help);
        }

        public static CommandDefinition of(String i_command, List<String> i_positionalParams, List<String> i_optionalFlags) {
            // Without help text, commandUsage prints only the command and its argument usage.
            return of(i_command, i_positionalParams, i_optionalFlags, null);
        }

        boolean validateArgs(List<String> arguments, Set<String> flags) {
            // The positional count must match exactly, since no positional is optional. Flags may
            // be any subset of the allowed ones, so an empty flag set always passes this second
            // check.
            if (arguments.size() != positionalParams.size()) {
                return false;
            }
            if (!optionalFlags.containsAll(flags)) {
                return false;
            }
            return true;
        }

        public String argUsage() {
            // Flags come first, each with a leading dash, then positionals in angle brackets;
            // flags [v] and params [name, dir] give "-v <name> <dir>".
            return Stream.concat(optionalFlags.stream().map(f -> "-" + f),
                        positionalParams.stream().map(p -> "<" + p + ">"))
                    .collect(Collectors.joining(" "));
        }

        public String commandUsage() {
            // Each help line goes on its own line after one tab, so help "a\nb" appends
            // "\n\ta\n\tb" to the usage line.
            return command + " " + argUsage()
                    + Optional.ofNullable(help)
                                .map(h -> "\n\t" + h.replace("\n", "\n\t"))
                                .orElse("");
        }
    }

    public static class CommandArguments {
        private final CommandDefinition commandDefinition;
        private final List<String> arguments;
        private final Set<String> flags;

        private CommandArguments(CommandDefinition commandDefinition, List<String> arguments, Set<String> flags) {
            this.commandDefinition = commandDefinition;
            this.arguments = arguments;
            this.flags = flags;
        }

        static CommandArguments of(CommandDefinition commandDefinition, List<String> arguments, Set<String> flags) {
            return new CommandArguments(commandDefinition, arguments, flags);
        }

        public boolean isFlagSet(String flag) {
            return flags.contains(flag);
        }

        // Positions are 1-based
        public String getArgument(int i) {
            // Position 0 or one past the argument count makes the list throw
            // IndexOutOfBoundsException.
            return arguments.get(i - 1);
        }

        public String getArgument(String argName) {
            // The name's index in the declared parameter order lines up with the stored arguments,
            // because parse keeps positionals in token order and validation enforces equal counts.
            return arguments.get(commandDefinition.positionalParams.indexOf(argName));
        }


    }

    public static class CommandArgumentSyntaxException extends Exception {
        private final String usage;

        /**
         * Only the parser creates this, passing the definition's full usage text; the exception
         * itself has no message.
         */
        private CommandArgumentSyntaxException(String usage) {
            this.usage = usage;
        }

        public String usage() {
            return usage;
        }
    }

    /**
     * A flag is one dash, then a letter or digit, then letters, digits, dashes or underscores. For
     * example, "-dry-run" gives the flag "dry-run", "-5" counts as a flag, and "--x" and "-" stay
     * positionals.
     */
    private final static Pattern optionFlagPattern
            = Pattern.compile("-([a-zA-Z0-9][a-zA-Z0-9\\-_]*)");

    private final CommandDefinition commandDefinition;

    private CommandParser(CommandDefinition commandDefinition) {
        this.commandDefinition = commandDefinition;
    }

    public static CommandParser of(CommandDefinition commandDefinition) {
        return new CommandParser(commandDefinition);
    }

    public CommandArguments parse(String[] i_args) throws CommandArgumentSyntaxException {
        List<String> l_positionalArgs = new ArrayList<>();
        Set<String> l_flags = new HashSet<>();
        // Trimming happens before filtering, so whitespace-only tokens are dropped and never
        // counted; a flag given twice is stored once.
        Arrays.stream(i_args)
                .map(String::trim)
                .filter(a -> !a.isEmpty())
                .forEachOrdered(a -> {
                    Matcher l_flagMatcher = optionFlagPattern.matcher(a);
                    if (l_flagMatcher.matches()) {
                        l_flags.add(l_flagMatcher.group(1));
                    } else {
                        l_positionalArgs.add(a);
                    }
                });

        if (!commandDefinition.validateArgs(l_positionalArgs, l_flags)) {
            throw new CommandArgumentSyntaxException(commandDefinition.commandUsage());
        }

        return CommandArguments.of(commandDefinition, l_positionalArgs, l_flags);
    }
}
