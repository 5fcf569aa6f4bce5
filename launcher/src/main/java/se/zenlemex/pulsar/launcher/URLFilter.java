/*
 * A path predicate that listResources uses to choose which file paths and jar entry names to keep.
 */
package se.zenlemex.pulsar.launcher;

public interface URLFilter {

    public boolean accept(String i_path);
}
