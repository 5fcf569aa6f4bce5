package se.zenlemex.pulsar.launcher;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the given start-level to bundles on install in the bundle-listener that it is
 * registered to.
 * 
 * The bundle start-level can be specified in the manifest (&quot;Pulsar-StartLevel&quot;)
 * and will override the passed start-level at the install. The format of the startlevel is
 * an integer. If an invalid format is detected a warning is logged and the passed
 * start-level is used.
 * 
 */
public class BundleStartLevelController implements BundleListener {
	private static final String HEADER_PULSAR_STARTLEVEL = "Pulsar-StartLevel";
	private static final Logger logger = LoggerFactory
			.getLogger(BundleStartLevelController.class);
	private final int defaultStartLevel;

	protected BundleStartLevelController(final int i_defaultStartLevel) {
		defaultStartLevel = i_defaultStartLevel;
	}

	/**
	 * Check for INSTALLED bundles and set start-level.
	 * 
	 * @param i_bundleEvent The event.
	 */
	@Override
	public void bundleChanged(final BundleEvent i_bundleEvent) {
		// Only INSTALLED events are handled, so a bundle's start level is assigned once at
		// install; later header changes on update are not applied.
		if (BundleEvent.INSTALLED == i_bundleEvent.getType()) {
			final Bundle l_bundle = i_bundleEvent.getBundle();

			// A missing header yields null and keeps the default level without any warning.
			final String l_levelString = l_bundle.getHeaders().get(HEADER_PULSAR_STARTLEVEL);

			int l_level = defaultStartLevel; // Set start level to default

			if (l_levelString != null) {
				try {
					// parseInt does not trim, so a header value with spaces or a leading plus on
					// older runtimes, or one outside the int range, throws and falls back to the
					// default with a warning.
					l_level = Integer.parseInt(l_levelString);
				} catch (final NumberFormatException e) {
					// Use default level!
					logger.warn(new StringBuilder()
							.append("[bundleChanged] ")
							.append(l_bundle.getSymbolicName())
							.append(": wrong format of value for header ")
							.append(HEADER_PULSAR_STARTLEVEL)
							.append(". Should be an integer, was '")
							.append(l_levelString).append("'.").toString());
				}
			}

			logger.debug("[bundleChanged] setting startlevel " + l_level
					+ " for bundle " + l_bundle.getSymbolicName() + "/"
					+ l_bundle.getVersion());

			// FrameworkUtil here is the launcher's own class in this package, not the OSGi one.
			FrameworkUtil.setBundleStartLevel(l_bundle, l_level);
		}
	}
}
