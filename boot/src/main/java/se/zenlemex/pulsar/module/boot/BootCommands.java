/*
 * Declares five boot commands that each return a String; only deploy takes arguments, as varargs.
 */
package se.zenlemex.pulsar.module.boot;

public interface BootCommands {
    String deploy(String ... i_args);

    String upgradeProfile();

    String upgradeInstalled();

    String adjustLevels();

    String help();
}
