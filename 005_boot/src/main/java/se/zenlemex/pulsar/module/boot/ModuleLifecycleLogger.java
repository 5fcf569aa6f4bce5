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
 * Writes lifecycle logs through the bundle context of the bundle given to setup; the listeners
 * stay registered until close is called.
 */
public class ModuleLifecycleLogger {

    private static final Logger logger = LoggerFactory.getLogger(ModuleLifecycleLogger.class);
    private static final String NO_EVENT = "<NO_EVENT>";

    /**
     * The new instance is not kept; its constructor registers the listeners with the framework.
     */
    protected final static void setup(Bundle i_bundle) {
        new ModuleLifecycleLogger(i_bundle);
    }

    private final BundleContext bundleContext;
    private final BundleListener bundleListener;
    private final ServiceListener serviceListener;

    private ModuleLifecycleLogger(Bundle i_bundle) {
        bundleContext = i_bundle.getBundleContext();
        bundleListener = new BundleListener() {
            @Override
            public void bundleChanged(BundleEvent i_bundleEvent) {
                Bundle l_bundle = i_bundleEvent.getBundle();
                // With DEBUG on, every bundle event of every bundle is logged, including transient
                // ones such as RESOLVED or STARTING.
                if (logger.isDebugEnabled()) {
                    // debugEnabled: Log all bundle events at DEBUG
                    logger.debug("[moduleChanged] {}\t{}/{} [{}]", bundleEventTypeAsString(i_bundleEvent), l_bundle.getSymbolicName(), l_bundle.getVersion(), l_bundle.getBundleId());

                } else if ((i_bundleEvent.getType() & 0x1f) != 0) {
                    //debugEnabled != true: Log INSTALLED, STARTED, STOPPED, UPDATED and UNINSTALLED events at INFO if entity is module
                    if (l_bundle.getHeaders().get("Pulsar-ModuleVersion") != null) {
                        // Only bundles carrying a Pulsar-ModuleVersion manifest header are logged
                        // at INFO; plain bundles stay silent unless DEBUG is on.
                        logger.info("[moduleChanged] {}\t{}/{} [{}]", bundleEventTypeAsString(i_bundleEvent), l_bundle.getSymbolicName(), l_bundle.getVersion(), l_bundle.getBundleId());
                    }
                }
            }
        };
        bundleContext.addBundleListener(bundleListener);
        serviceListener = new ServiceListener() {
            @Override
            public void serviceChanged(ServiceEvent i_serviceEvent) {
                // Service events can be frequent and carry many properties, so nothing is built
                // unless TRACE is on.
                if (logger.isTraceEnabled()) {
                    ServiceReference l_serviceReference = i_serviceEvent.getServiceReference();
                    Bundle l_bundle = l_serviceReference.getBundle();
                    logger.trace("[serviceChanged] {}:\t{}/{} [{}]", serviceEventTypeAsString(i_serviceEvent), l_bundle.getSymbolicName(), l_bundle.getVersion(), l_bundle.getBundleId());
                    // Logs one line per service property key, using the reference's own property
                    // keys.
                    for (String p : l_serviceReference.getPropertyKeys()) {
                        logger.trace("\t\t{}={}", p, l_serviceReference.getProperty(p));
                    }
                }
            }

        };
        // The service listener is registered only if TRACE is on when this object is created;
        // enabling TRACE later has no effect until a new instance is set up.
        if (logger.isTraceEnabled()) {
            bundleContext.addServiceListener(serviceListener);
        }

    }

    /**
     * Removes both listeners, so no further events reach this logger.
     */
    public void close() {
        bundleContext.removeServiceListener(serviceListener);
        bundleContext.removeBundleListener(bundleListener);
    }

    /**
     * Maps each OSGi bundle event constant to its printable name, so the type can be rendered
     * without a switch.
     */
    private enum BundleEventTypes {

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

        int mask;
        String name;

        BundleEventTypes(int i_eventMask, String i_eventName) {
            this.mask = i_eventMask; this.name = i_eventName;
        }
    }

    /**
     * Returns every name whose bit is fully set in the event type, joined by " | ", for example
     * "STARTED" for a single-bit type; a type that matches no constant yields an empty string.
     */
    private static String bundleEventTypeAsString(BundleEvent i_event) {
        if (i_event == null) {
            return NO_EVENT;
        }
        StringBuilder l_sb = new StringBuilder();

        for (BundleEventTypes t: BundleEventTypes.values()) {
            if ((i_event.getType() & t.mask) == t.mask) {
                if (l_sb.length() > 0) {
                    l_sb.append(" | ");
                }
                l_sb.append(t.name);
            }
        }
        return l_sb.toString();
    }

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
     * Works the same way as bundleEventTypeAsString, for service event constants.
     */
    private static String serviceEventTypeAsString(ServiceEvent i_event){
        if (i_event == null) {
            return NO_EVENT;
        }
        StringBuilder l_sb = new StringBuilder();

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
