package se.zenlemex.pulsar.module.boot;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to track module status changes during boot process.
 *
 */

public class ModuleLifecycleLogger {

    private static final Logger logger = LoggerFactory
            .getLogger(ModuleLifecycleLogger.class);

    private final BundleContext bundleContext;
    private final BundleListener bundleListener;

    /**
     * Set up listener that will log module events.
     *
     * @param i_bundle the bundle whose context the listener is registered with
     */
    protected static void setup(Bundle i_bundle) {

        // The listener stays registered for the framework's lifetime because this instance is not
        // kept and close() is never reachable.
        new ModuleLifecycleLogger(i_bundle);

    }

    private ModuleLifecycleLogger(Bundle i_bundle) {

        bundleContext = i_bundle.getBundleContext();
        bundleListener = new BundleListener() {

            @Override
            public void bundleChanged(final BundleEvent i_bundleEvent) {
                final Bundle l_bundle = i_bundleEvent.getBundle();
                // At debug level every event is logged for every bundle. Otherwise only lifecycle
                // events for bundles with a Pulsar-ModuleVersion header are logged at info.
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "[moduleChanged] {}\t{}/{} [{}]",
                            eventTypeAsString(i_bundleEvent),
                            l_bundle.getSymbolicName(),
                            l_bundle.getVersion(),
                            l_bundle.getBundleId());
                } else if ((i_bundleEvent.getType() & 0x1f) != 0) {
                    // 0x1f covers INSTALLED, STARTED, STOPPED, UPDATED and UNINSTALLED
                    if (l_bundle.getHeaders().get("Pulsar-ModuleVersion") != null) {
                        //Logging for pulsar modules only, to avoid unnecessary noise
                        logger.info(
                                "[moduleChanged] {}\t{}/{} [{}]",
                                eventTypeAsString(i_bundleEvent),
                                l_bundle.getSymbolicName(),
                                l_bundle.getVersion(),
                                l_bundle.getBundleId());
                    }

                }
            }

        };
        bundleContext.addBundleListener(bundleListener);

    }

    public void close() {

        bundleContext.removeBundleListener(bundleListener);

    }

    /**
     * The masks are the BundleEvent type constants. Each event has a single type, so usually
     * exactly one name matches.
     */
    private enum EventTypes {
        INSTALLED(1, "INSTALLED"),
        LAZY_ACTIVATION(512, "LAZY_ACTIVATION"),
        RESOLVED(32, "RESOLVED"),
        STARTED(2, "STARTED"),
        STARTING(128, "STARTING"),
        STOPPED(4, "STOPPED"),
        STOPPING(256, "STOPPING"),
        UNINSTALLED(16, "UNINSTALLED"),
        UNRESOLVED(64, "UNRESOLVED"),
        UPDATED(8, "UPDATED");

        int mask;
        String name;

        EventTypes(int i_eventMask, String i_eventName) {
            mask = i_eventMask;
            name = i_eventName;
        }
    };

    private static String eventTypeAsString(BundleEvent i_event) {
        if (i_event == null) {
            return "<NONE>";
        }
        StringBuilder l_sb = new StringBuilder();
        // If no mask matches, the result is an empty string.
        for (EventTypes t : EventTypes.values()) {
            if ((i_event.getType() & t.mask) == t.mask) {
                if (l_sb.length() > 0) {
                    l_sb.append(" | ");
                }
                l_sb.append(t.name);
            }
        }
        return l_sb.toString();
    }

}
