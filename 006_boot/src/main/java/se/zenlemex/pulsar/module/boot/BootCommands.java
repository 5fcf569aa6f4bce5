package se.zenlemex.pulsar.module.boot;

/**
 * Each method name is published as a shell function by Boot.
 */
public interface BootCommands {
    String deploy(String... i_args);
    String upgradeProfile();
    String upgradeInstalled();

    String help();
}
