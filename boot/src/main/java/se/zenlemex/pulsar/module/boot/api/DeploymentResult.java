package se.zenlemex.pulsar.module.boot.api;

/**
 * Outcome of a deployment; its toString() is the report printed by the shell and the boot log.
 */
public interface DeploymentResult {

  /**
   * True only when the builder's setResolveCompleted was called.
   */
  boolean isSuccess();

}
