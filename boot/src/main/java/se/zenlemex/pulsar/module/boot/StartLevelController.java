package se.zenlemex.pulsar.module.boot;

/**
 * Provides a getter/resolver for start level information.
 *
 */
public interface StartLevelController {

    /**
     * Retrieve the registered start level for a specific bundle symbolic name.
     *
     * @param i_symbolicName the bundle symbolic name
     * @return the registered start level of the bundle
     */
    int getRegisteredStartLevel(final String i_symbolicName);

    /**
     * Called by deploy after install and refresh, while the framework is still at the lowered
     * level.
     */
    void resolve();

    /**
     * Raises each bundle to the start level of the bundles it imports packages from, when those
     * are higher, until no level changes.
     *
     * @return the number of bundles whose start level was changed
     */
    int adjustBundleStartLevels();

}
