/*
 * Lists the launcher's command-line options, each with an optional property key taken from
 * Constants.StandardProperties, whether it takes an argument, the placeholder name of that
 * argument and its help text. The flag name derived from each constant is the key
 * CommandLineParser looks up. The prefix chosen in formatOption mirrors the parser's rule that a
 * "---" word takes the next word as its value. formatHelp builds the whole usage text from all
 * constants in declaration order.
 */
package se.zenlemex.pulsar.launcher;

import java.util.Arrays;
import java.util.stream.Collectors;

import se.zenlemex.pulsar.launcher.exported.Constants;

/**
 * Supported command line options.
 */
enum CommandOptions {

    HELP("Print this usage help."),
    VERSION("Print Launcher version and exit."),
    RELINK("Exit after creating or updating a hard link to the current launcher named\n"
                 + "'pulsar.launcher-link.jar'\n"
                 + "Note: Re-linking is always performed as part of the launch phase\n"
                 + "      unless the launcher is started from the linked version.."),
    BYPASSLOCK("Force startup even if a locked lock file exists."),
    /**
     * From here on options carry a property key from Constants.StandardProperties; the
     * one-argument constructor leaves propertyKey null, as for HELP or EXTRACTLOGCONFIG.
     */
    NOBROWSER(Constants.StandardProperties.NO_BROWSER.propertyName,
                    false, null,
                    "Flag to prevent Admin Console from opening a browser window on first start.."),
    UPGRADE_LAUNCHER(Constants.StandardProperties.UPGRADE_LAUNCHER.propertyName,
                           false, null,
                           "Upgrade Launcher modules (core libraries and the boot module)."),
    UPGRADE_MODULES(Constants.StandardProperties.UPGRADE_MODULES.propertyName,
                          false, null,
                          "Perform an upgrade of all profile modules using available repositories."),
    START_AND_EXIT(Constants.StandardProperties.START_AND_EXIT.propertyName,
                         false, null,
                         "Exit once bootup is completed. Useful in combination with the upgrade flags.."),
    CONFIG(Constants.StandardProperties.CONFIG.propertyName,
                 true, "CONFIGFILES",
                 "Load configuration file and apply configurations when the target\n"
                 + "modules are installed. CONFIGFILES is a comma (',') separated list\n"
                 + "of configuration files to load, the parameter must be quoted if\n"
                 + "it contains spaces.\n"
                 + "Note: Requires module 'pulsar.configmanager'.."),
    COMMAND(Constants.StandardProperties.COMMAND.propertyName,
                  true, "COMMAND",
                  "Runs the COMMAND as a Pulsar Shell command. Shell commands can\n"
                  + "be published by any Pulsar module. Once the command is completed\n"
                  + "Pulsar exists, unless --noexit is used.\n"
                  + "Note: Requires module 'pulsar.commandsupport'."),
    SCRIPT(Constants.StandardProperties.SCRIPT.propertyName,
                 true, "SCRIPTFILE",
                 "Runs all the commands in the SCRIPTFILE as Pulsar Shell commands.\n"
                 + "Note: Requires module 'pulsar.commandsupport'."),
    NOEXIT(Constants.StandardProperties.NOEXIT.propertyName,
                 false, null,
                 "Prevent exit after running a command or script.."),
    EXTRACTLOGCONFIG(// no property name
                           "Force overwrite of default log config to './conf/logback.xml'.\n"
                           + "Note: The log config is automatically extracted if no file exists.");

    //<editor-fold desc="Instance">
    final String propertyKey;
    final String flagName;
    /**
     * True only for CONFIG, COMMAND and SCRIPT, which are also the only options with a non-null
     * argName.
     */
    final boolean hasArgument;
    final String argName;
    final String help;

    CommandOptions(String i_propertyKey, boolean i_hasArgument, String i_argName, String i_help) {

        this.propertyKey = i_propertyKey;
        this.hasArgument = i_hasArgument;
        this.help = i_help;
        // Lower-cased name with underscores turned into dashes, e.g. UPGRADE_LAUNCHER gives
        // "upgrade-launcher"; CommandLineParser lower-cases parsed names, so this is the key it
        // matches.
        this.flagName = name().toLowerCase().replace('_', '-');
        this.argName = i_argName;
    }

    CommandOptions(String i_help) {

        this(null, false, null, i_help);
    }

    /**
     * Shows three dashes for options that take an argument, matching the prefix the parser uses to
     * consume the next word, e.g. "---config <CONFIGFILES>" versus "--help".
     */
    private String formatOption() {
        return (hasArgument ? "---" : "--") + flagName
                + (argName != null ? " <" + argName + ">" : "");
    }

    /**
     * Each help line is padded into a 25-character option column, with only the first line showing
     * the option; a ".." inside a line becomes ".\n", which together with the joining newline in
     * formatHelp leaves a blank line after that text.
     */
    private String formatOptionHelp() {

        String[] l_helpLines = help.split("\n");
        StringBuilder l_stringBuilder = new StringBuilder();

        l_stringBuilder
                .append(String.format(" %-25s %s",
                                      formatOption(),
                                      l_helpLines[0].replace("..", ".\n")));

        // Continuation lines get an empty padded column so they align under the first line's text.
        for (int i = 1; i < l_helpLines.length; i++) {

            l_stringBuilder
                    .append(String.format("\n %-25s %s",
                                          "",
                                          l_helpLines[i].replace("..", ".\n")));
        }

        return l_stringBuilder.toString();
    }
    //</editor-fold>

    //<editor-fold desc="Static">
    public static String formatHelp(String i_version) {
        // Builds a one-line synopsis of every option in brackets in declaration order, followed by
        // [PROFILES...], then the help block of each option separated by newlines; i_version is
        // inserted into the jar name.
        return "Usage:\n java -jar pulsar.launcher-" + i_version + ".jar "
                + Arrays.stream(CommandOptions.values())
                        .map(c -> "[" + c.formatOption() + "]")
                        .collect(Collectors.joining(" "))
                + " [PROFILES...]\n\nOptions:\n"
                + Arrays.stream(CommandOptions.values())
                        .map(CommandOptions::formatOptionHelp)
                        .collect(Collectors.joining("\n"));
    }
    //</editor-fold>
}
