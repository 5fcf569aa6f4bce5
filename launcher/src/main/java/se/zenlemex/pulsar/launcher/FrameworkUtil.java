/*
 * Installs, updates, starts and uninstalls OSGi bundles, and moves the framework to a new start
 * level. The loadBundle overloads turn a file or URL string into a URL, open a stream and pass it
 * to updateBundle. updateBundle reads the bundle's manifest from a buffered, marked stream,
 * rewinds it, and compares the symbolic name and version with the installed bundles. It then
 * installs, updates or leaves the bundle, and sets its start level and starts it.
 * changeFrameworkStartLevel blocks until the framework reports that the level change has finished,
 * using a static flag shared by all callers.
 */
package se.zenlemex.pulsar.launcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.wiring.BundleRevision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameworkUtil {

    private final static Logger logger = LoggerFactory.getLogger(FrameworkUtil.class);

    private final static int DEFAULT_STARTLEVEL = 1;

    /**
     * Used both as the buffer size and as the mark read limit, so reset works only if the manifest
     * lies within the first 10 * 1024 * 1024 = 10485760 bytes of the bundle.
     */
    public static final int MANIFEST_PEEK_READLIMIT = 10 * 1024 * 1024;

    /**
     * Thrown by updateBundle only when the installed version differs, updating is not allowed, and
     * the caller asked for an exception rather than a warning.
     */
    @SuppressWarnings("serial")
    public static class BundleUpgradeRequiredException extends RuntimeException {
    }


    /**
     * Uses start level 1 (DEFAULT_STARTLEVEL).
     */
    public static Bundle loadBundle(Framework i_framework, String i_bundleLocationURL, boolean i_allowUpdate) {
        return loadBundle(i_framework, i_bundleLocationURL, DEFAULT_STARTLEVEL, i_allowUpdate);
    }
    
    /**
     * Always passes false for throwing on a disallowed update, so a version mismatch here is only
     * logged.
     */
    public static Bundle loadBundle(Framework i_framework, String i_bundleLocationURL, int i_startLevel, boolean i_allowUpdate) {
        try {
            URL l_url = new URL(i_bundleLocationURL);
            return loadBundle(i_framework, l_url, i_startLevel, i_allowUpdate, false);
        } catch (MalformedURLException e) {
            // A malformed URL string surfaces as an AssertionError, not as a checked exception.
            throw new AssertionError(e);
        }
    }
    

    public static Bundle loadBundle(Framework i_framework, URL i_bundleURL, int i_startLevel, boolean i_allowUpdate,
            boolean i_throwIfUpdateDisallowed) {
        // Any IOException, from opening the URL or raised by updateBundle, becomes an
        // AssertionError.
        try (InputStream l_bundleInputStream = i_bundleURL.openStream()) {
            return updateBundle(i_framework, l_bundleInputStream, i_bundleURL.toString(), i_startLevel, i_allowUpdate, i_throwIfUpdateDisallowed);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static Bundle loadBundle(Framework i_framework, File i_bundleFile, boolean i_allowUpdate) {
        return loadBundle(i_framework, i_bundleFile, DEFAULT_STARTLEVEL, i_allowUpdate);
    }

    public static Bundle loadBundle(Framework i_framework, File i_bundleFile, int i_startLevel, boolean i_allowUpdate) {
        try {
            return loadBundle(i_framework, i_bundleFile.toURI().toURL().toString(), i_startLevel, i_allowUpdate);
        } catch (MalformedURLException e) {
            throw new AssertionError("Failed to load bundle: " + i_bundleFile.getAbsolutePath(), e);
        }
    }

    /**
     * Matches installed bundles by symbolic name only, ignoring version. Returns null without
     * installing if the manifest lacks a name or version. In every other case the bundle gets a
     * start level and is started, even when an update was refused. Example: installed a/1.0.0,
     * stream has a/1.1.0 and i_allowUpdate is false gives a warning, then a/1.0.0 is still started
     * and returned.
     */
    public static Bundle updateBundle(Framework i_framework, InputStream i_bundleInputStream, String i_bundleLocation,
            int i_startLevel, boolean i_allowUpdate, boolean i_throwIfUpdateDisallowed) {
        try (BufferedInputStream l_bufferedBundleInputStream = new BufferedInputStream(i_bundleInputStream,
                MANIFEST_PEEK_READLIMIT)) {

            // The peek rewinds the stream, so install or update below still receives the whole jar
            // from its first byte.
            final Attributes l_updateBundleAttributes = peekAtManifest(l_bufferedBundleInputStream);
            String l_updateBundleSymbolicName = l_updateBundleAttributes.getValue("Bundle-SymbolicName");
            String l_versionString = l_updateBundleAttributes.getValue("Bundle-Version");
            if (l_updateBundleSymbolicName == null || l_versionString == null) {
                logger.warn("[updateBundle] Symbolic name or version not found for: {}", i_bundleLocation);
                return null;
            }
            // the name without its directives, e.g. "a;singleton:=true" names the bundle "a"
            l_updateBundleSymbolicName = l_updateBundleSymbolicName.split(";")[0].trim();
            // A malformed version string makes the OSGi Version constructor throw
            // IllegalArgumentException, which this method does not catch.
            Version l_updateBundleVersion = new Version(l_versionString);


            // A null version matches any installed version, so the first bundle with this name in
            // getBundles() order is the one compared.
            Bundle l_bundle = getBundle(i_framework.getBundleContext().getBundles(),
                    l_updateBundleSymbolicName, null);
            if (l_bundle != null) {
                // bundle is already installed -- check version to determine if
                // update is needed
                Version l_currentVersion = l_bundle.getVersion();
                // Any difference triggers an update, so an older version in the stream also
                // replaces the installed one.
                if (!l_currentVersion.equals(l_updateBundleVersion)) {
                    if (i_allowUpdate) {
                        l_bundle.update(l_bufferedBundleInputStream);
                        logger.info("[updateBundle] Updated bundle from {}/{} -> {}", l_updateBundleSymbolicName,
                                l_currentVersion, l_bundle.getVersion());
                    } else {
                        logger.warn("[updateBundle] Current runtime bundle version different from launcher version, {}/{} != {}. Update required.",
                                l_updateBundleSymbolicName, l_currentVersion, l_updateBundleVersion);

                        if (i_throwIfUpdateDisallowed)
                            throw new BundleUpgradeRequiredException();
                    }
                } else {
                    logger.trace("[updateBundle] Bundle already up to date {}/{}", l_bundle.getSymbolicName(),
                            l_bundle.getVersion());
                }
            } else {
                // install new bundle from result stream
                l_bundle = i_framework.getBundleContext().installBundle(i_bundleLocation,
                        l_bufferedBundleInputStream);
                logger.info("[updateBundle] Installed bundle {}-{} ({})", l_bundle.getSymbolicName(),
                        l_bundle.getVersion(), l_bundle.getLocation());
            }

            // Reached for new, updated and unchanged bundles alike.
            startBundleDelayed(i_startLevel, l_bundle);
            return l_bundle;

        } catch (BundleException | IOException e) {
            // Both failure kinds are logged with the location and then rethrown as an
            // AssertionError.
            logger.warn("Exception while installing bundle from {}", i_bundleLocation, e);
            throw new AssertionError(e);
        }
    }



    /**
     * Removes the first bundle with this name, and version if one is given. A missing bundle is
     * ignored and an uninstall failure is only logged.
     */
    public static void uninstallBundle(Framework i_framework, String i_symbolicName, Version i_version) {
        Bundle l_bundle = getBundle(i_framework.getBundleContext().getBundles(), i_symbolicName, i_version);
        if (l_bundle != null) {
            try {
                l_bundle.uninstall();
                logger.info("[uninstallBundle] UNINSTALLED {}/{}", l_bundle.getSymbolicName(), l_bundle.getVersion());
            } catch (BundleException e) {
                logger.warn("[uninstallBundle] Uninstall of {}/{} failed:", l_bundle.getSymbolicName(),
                        l_bundle.getVersion(), e);
            }
        }
    }



    private static Attributes peekAtManifest(InputStream i_bundleInputStream) throws IOException {
        try {
            // The mark must be set before JarInputStream consumes any bytes. The finally block
            // resets even when no manifest is found, so the stream is rewound before the exception
            // propagates.
            i_bundleInputStream.mark(MANIFEST_PEEK_READLIMIT);
            final Manifest l_manifest = readManifest(i_bundleInputStream);
            if (l_manifest == null)
                throw new IllegalStateException("[peekAtManifest] Bundle manifest could not be read");

            return l_manifest.getMainAttributes();
        } finally {
            i_bundleInputStream.reset();
        }
    }

    private static Manifest readManifest(InputStream i_bundleInputStream) throws IOException {
        // Left unclosed on purpose, because closing the JarInputStream would also close the
        // underlying stream that the caller still reads.
        final JarInputStream l_jarIS = new JarInputStream(i_bundleInputStream);
        return l_jarIS.getManifest();
    }



    private static void startBundleDelayed(int i_startLevel, Bundle l_bundle) throws BundleException {
        // Fragment bundles are skipped entirely: they cannot be started and get no start level.
        if ((l_bundle.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) == 0) {

            // set auto-start status of bundle cache to the desired start-level
            setBundleStartLevel(l_bundle, i_startLevel);

            // now start the bundle but do so according to the configured start
            // level
            l_bundle.start();
        }

    }

    /**
     * Set the initial start level of this bundle
     * 
     * @param i_bundle
     * @param i_startLevel
     */
    public static void setBundleStartLevel(Bundle i_bundle, int i_startLevel) {
        // Without an adapter the level cannot be set, so an IllegalStateException is thrown
        // instead of silently skipping.
        BundleStartLevel l_startLevelObject = i_bundle.adapt(BundleStartLevel.class);
        if (l_startLevelObject != null) {

            final int l_currentBundleStartLevel = l_startLevelObject.getStartLevel();

            l_startLevelObject.setStartLevel(i_startLevel);

            logger.debug("[setBundleStartLevel] {} {} -> {}",
                    i_bundle.getSymbolicName(),
                    l_currentBundleStartLevel,
                    i_startLevel);
        } else {
            throw new IllegalStateException(
                    "Bundle startlevel object could not be accessed: " + i_bundle.getSymbolicName());
        }
    }

    private static final long POLL_WAIT_FOR_STARTLEVEL_CHANGE_MS = 1000;

    /**
     * Shared by all calls. Because changeFrameworkStartLevel is synchronized, only one level
     * change uses the flag at a time.
     */
    private final static AtomicBoolean syncStartLevelChange = new AtomicBoolean(false);

    public static synchronized void changeFrameworkStartLevel(Framework i_framework, int i_newStartLevel) {
        FrameworkStartLevel l_fwStartLevelObject = i_framework.adapt(FrameworkStartLevel.class);
        if (l_fwStartLevelObject != null) {


            // Cleared before the request so that a true left from an earlier call cannot end this
            // wait at once.
            syncStartLevelChange.set(false);
            l_fwStartLevelObject.setStartLevel(i_newStartLevel, new FrameworkListener() {

                @Override
                public void frameworkEvent(FrameworkEvent e) {
                    // The flag is set before notifying, so a waiter that misses the notification
                    // still sees true on its next check.
                    syncStartLevelChange.set(true);
                    synchronized (syncStartLevelChange) {
                        syncStartLevelChange.notifyAll();
                    }
                }
            });

            try {
                // allow for a time-out and test the flag again so that we
                // do not get stuck
                while (!syncStartLevelChange.get()) {
                    synchronized (syncStartLevelChange) {
                        logger.debug("[changeFrameworkStartLevel] waiting for framework reach level {}",
                                i_newStartLevel);
                        syncStartLevelChange.wait(POLL_WAIT_FOR_STARTLEVEL_CHANGE_MS);
                    }
                }

                logger.debug("[changeFrameworkStartLevel] start level now " + l_fwStartLevelObject.getStartLevel());
            } catch (InterruptedException e) {
                // An interrupt abandons the wait and surfaces as an AssertionError.
                throw new AssertionError("[changeFrameworkStartLevel] start level change was interrupted", e);
            }
        } else {
            throw new IllegalStateException("Framework startlevel object could not be accessed");
        }
    }



    /**
     * A linear scan that returns the first match in array order. A null version accepts any
     * version. Returns null if nothing matches.
     */
    public static Bundle getBundle(Bundle[] i_bundles, String i_symbolicName, Version i_version) {
        for (Bundle b : i_bundles) {
            if (b.getSymbolicName().equals(i_symbolicName)) {
                if (i_version == null || b.getVersion().equals(i_version)) {
                    return b;
                }
            }
        }
        return null;
    }
}
