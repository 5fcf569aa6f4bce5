/*
 * Records and removes per-bundle start levels by symbolic name and sets the next start level.
 */
package se.zenlemex.pulsar.module.boot;

public interface StartLevelController {
    public void registerBundleStartlevel(String i_symbolicName, int i_startLevel);
    public void removeBundleStartLevel(String i_symbolicName);
    public void setNextStartLevel(int i_nextStartLevel);
}
