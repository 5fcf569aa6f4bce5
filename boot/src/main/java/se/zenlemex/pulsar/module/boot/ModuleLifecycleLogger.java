/*
 * Logs the bundle lifecycle events of the framework that the given bundle runs in, and logs its
 * service events when trace logging is on. setup builds an instance, and the constructor does all
 * of the registering with the bundle's context; close takes both listeners off that same context.
 * With debug on, every bundle event is logged. Otherwise only install, start, stop, update and
 * uninstall events are logged, at info level, and only for bundles whose manifest carries a
 * Pulsar-ModuleVersion header. Event type names are built by testing the event type against the
 * bit masks in the two private enum tables.
 */
package se.zenlemex.pulsar.module.boot;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to track module status changes during boot process.
 *
 */

public class ModuleLifecycleLogger {

    private static final Logger logger = LoggerFactory
            .getLogger(ModuleLifecycleLogger.class);

    /**
     * The one context that both listeners are added to and that close removes them from.
     */
    private final BundleContext bundleContext;
    private final BundleListener bundleListener;
    private final ServiceListener serviceListener;

    /**
     * Set up listener that will log module events.
     *
     * @param i_bundle the bundle whose context the listener is registered with
     */
    protected static void setup(Bundle i_bundle) {

        // Creating the object is the whole setup, because the constructor registers the listeners.
        new ModuleLifecycleLogger(i_bundle);

    }

    private ModuleLifecycleLogger(Bundle i_bundle) {

        // In OSGi, getBundleContext returns null unless the bundle is starting, active or
        // stopping. So setup must run while the bundle is in one of those states, or the
        // addBundleListener call below fails.
        bundleContext = i_bundle.getBundleContext();
        bundleListener = new BundleListener() {

            @Override
            public void bundleChanged(final BundleEvent i_bundleEvent) {
                final Bundle l_bundle = i_bundleEvent.getBundle();
                // At debug level every event type of every bundle is logged, including RESOLVED
                // and STARTING. No header filter applies here.
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "[moduleChanged] {}\t{}/{} [{}]",
                            eventTypeAsString(i_bundleEvent),
                            l_bundle.getSymbolicName(),
                            l_bundle.getVersion(),
                            l_bundle.getBundleId());
                } else if ((i_bundleEvent.getType() & (BundleEvent.INSTALLED | BundleEvent.STARTED | BundleEvent.STOPPED
                        | BundleEvent.UPDATED | BundleEvent.UNINSTALLED)) != 0) {
                    // Reached only with debug off and only for the five event types tested above.
                    // Each bundle event type is a single bit, so the AND is nonzero for exactly
                    // those types. A RESOLVED event of a module is therefore not logged at info
                    // level.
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
        // The listener sees only events raised after this call. Earlier installs and starts are
        // not replayed.
        bundleContext.addBundleListener(bundleListener);
        serviceListener = new ServiceListener() {
            @Override
            public void serviceChanged(ServiceEvent i_serviceEvent) {
                // Checked again for each event, because the level can be lowered after the
                // listener was added.
                if (logger.isTraceEnabled()) {
                    ServiceReference l_serviceReference = i_serviceEvent.getServiceReference();
                    Bundle l_bundle = l_serviceReference.getBundle();
                    logger.trace("[serviceChanged] {}:\t{}/{} [{}]", serviceEventTypeAsString(i_serviceEvent), l_bundle.getSymbolicName(), l_bundle.getVersion(), l_bundle.getBundleId());
                    // Each service property gets its own trace line, e.g. objectClass or
                    // service.id with its value.
                    for (String p : l_serviceReference.getPropertyKeys()) {
                        logger.trace("\t\t{}={}", p, l_serviceReference.getProperty(p));
                    }
                }
            }

        };
        // The service listener is added only if trace is on while the object is being built.
        // Turning trace on later logs no service events.
        if (logger.isTraceEnabled()) {
            bundleContext.addServiceListener(serviceListener);
        }

    }

    /**
     * OSGi ignores removing a listener that was never added, so close works whether or not the
     * service listener was registered.
     */
    public void close() {
        bundleContext.removeServiceListener(serviceListener);
        bundleContext.removeBundleListener(bundleListener);

    }

    /**
     * Each event has a single type, so usually exactly one name matches.
     */
    private enum EventTypes {
        INSTALLED(BundleEvent.INSTALLED, "INSTALLED"),
        LAZY_ACTIVATION(BundleEvent.LAZY_ACTIVATION, "LAZY_ACTIVATION"),
        RESOLVED(BundleEvent.RESOLVED, "RESOLVED"),
        STARTED(BundleEvent.STARTED, "STARTED"),
        STARTING(BundleEvent.STARTING, "STARTING"),
        STOPPED(BundleEvent.STOPPED, "STOPPED"),
        STOPPING(BundleEvent.STOPPING, "STOPPING"),
        UNINSTALLED(BundleEvent.UNINSTALLED, "UNINSTALLED"),
        UNRESOLVED(BundleEvent.UNRESOLVED, "UNRESOLVED"),
        UPDATED(BundleEvent.UPDATED, "UPDATED");

        /**
         * Bit of the BundleEvent constant that the entry stands for; tested against the event
         * type.
         */
        int mask;
        String name;

        EventTypes(int i_eventMask, String i_eventName) {
            mask = i_eventMask;
            name = i_eventName;
        }
    }

    /**
     * Returns "<NONE>" for a null event. Otherwise it joins, in enum declaration order, the names
     * of all entries whose mask bits are all set in the event type, separated by " | ". A type
     * that matches no entry gives an empty string.
     */
    private static String eventTypeAsString(BundleEvent i_event) {
        if (i_event == null) {
            return "<NONE>";
        }
        StringBuilder l_sb = new StringBuilder();
        for (EventTypes t : EventTypes.values()) {
            // Requiring every bit of the mask is the same as a nonzero test here, because each
            // mask is a single bit.
            if ((i_event.getType() & t.mask) == t.mask) {
                // The separator goes only between names, never in front of the first one.
                if (l_sb.length() > 0) {
                    l_sb.append(" | ");
                }
                l_sb.append(t.name);
            }
        }
        return l_sb.toString();
    }

    /**
     * Name table for ServiceEvent types; its declaration order sets the order of names in the
     * output.
     */
    private enum ServiceEventTypes {

        MODIFIED (ServiceEvent.MODIFIED, "MODIFIED"),
        MODIFIED_ENDMATCH (ServiceEvent.MODIFIED_ENDMATCH, "MODIFIED_ENDMATCH"),
        REGISTERED (ServiceEvent.REGISTERED, "REGISTERED"),
        UNREGISTERING (ServiceEvent.UNREGISTERING, "UNREGISTERING");

        int mask;
        String name;

        ServiceEventTypes(int i_mask, String i_name) {
            this.mask = i_mask; this.name = i_name;
        }
    }

    /**
     * Works the same way as eventTypeAsString, for service event constants.
     */
    private static String serviceEventTypeAsString(ServiceEvent i_event){
        if (i_event == null) {
            return "<NONE>";
        }
        StringBuilder l_sb = new StringBuilder();

        // Same matching and joining as for bundle events, but over the service event table.
        for (ServiceEventTypes t: ServiceEventTypes.values()) {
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
