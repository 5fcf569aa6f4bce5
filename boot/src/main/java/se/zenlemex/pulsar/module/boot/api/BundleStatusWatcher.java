package se.zenlemex.pulsar.module.boot.api;

/**
 * Service published by the boot bundle for the bundle status it watches.
 */
public interface BundleStatusWatcher {
}
