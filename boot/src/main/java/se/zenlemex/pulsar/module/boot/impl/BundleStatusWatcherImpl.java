/*
 * Bundle event hook that records, for each bundle id, the type of the latest event it was given.
 * It drops the entry when the bundle is uninstalled. It leaves the contexts collection alone, so
 * it never changes who receives the event.
 */
package se.zenlemex.pulsar.module.boot.impl;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.hooks.bundle.EventHook;

import se.zenlemex.pulsar.module.boot.api.BundleStatusWatcher;

/**
 * Records the last bundle event type of each installed bundle, by bundle id.
 */
public class BundleStatusWatcherImpl implements EventHook, BundleStatusWatcher {

  /**
   * A concurrent map, because the framework may call event from several threads.
   */
  private final Map<Long, Integer> lastEventTypes = new ConcurrentHashMap<>();

  public BundleStatusWatcherImpl() {
  }

  @Override
  public void event(BundleEvent i_event, Collection<BundleContext> i_contexts) {
    long l_bundleId = i_event.getBundle().getBundleId();
    // Uninstall removes the id so the map does not grow with old bundles. Any other type
    // overwrites: RESOLVED followed by STARTED leaves STARTED.
    if (i_event.getType() == BundleEvent.UNINSTALLED) {
      lastEventTypes.remove(l_bundleId);
    } else {
      lastEventTypes.put(l_bundleId, i_event.getType());
    }
  }
}
