/*
 * Defines one call, shutdown, that asks the running system to shut down.
 */
package se.zenlemex.pulsar.module.boot.api;

public interface BootShutdownService {

  void shutdown();

}
