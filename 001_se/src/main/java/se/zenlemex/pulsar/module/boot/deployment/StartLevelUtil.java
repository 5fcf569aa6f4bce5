/*
 * Orders bundles by start level and changes the framework start level synchronously. The
 * comparator sorts bundles for DeploymentUtil.refresh and ProfileUtil, and
 * changeFrameworkStartLevel blocks until the framework reports that the asynchronous level change
 * has finished.
 */
package se.zenlemex.pulsar.module.boot.deployment;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartLevelUtil
{
    private static final Logger logger = LoggerFactory.getLogger(StartLevelUtil.class);

    // Poll wait when waiting for start level change
    private static final long POLL_WAIT_FOR_STARTLEVEL_CHANGE_MS = 1000;

    // ** Singleton pattern
    private static StartLevelUtil singleton;

    public static synchronized StartLevelUtil getInstance()
    {
        if (singleton == null)
            singleton = new StartLevelUtil();
        return singleton;
    }

    /** Package-level constructor for unit test */
    StartLevelUtil()
    {
    }

    /**
     * Distinct bundles with the same start level are ordered by bundle id, so they never compare
     * as 0. A TreeSet built on this comparator, as in refresh, therefore keeps them all instead of
     * dropping one as a duplicate.
     */
    public final Comparator<Bundle> startLevelComparator = new Comparator<Bundle>()
    {
        @Override
        public int compare(Bundle o1, Bundle o2)
        {
            if (o1.equals(o2))
                return 0;

            int l_startLevelDiff = getStartLevel(o1) - getStartLevel(o2);

            if (l_startLevelDiff != 0)
                return l_startLevelDiff;

            return Long.compare(o1.getBundleId(), o2.getBundleId());
        }
    };

    public int getStartLevel(Bundle i_bundle)
    {
        try
        {
            // Uninstalled bundles, and bundles whose level cannot be read, get Integer.MAX_VALUE,
            // so they sort last.
            if (i_bundle.getState() == Bundle.UNINSTALLED)
                return Integer.MAX_VALUE;
            else
                return i_bundle.adapt(BundleStartLevel.class).getStartLevel();
        } catch (Exception e) // NOSONAR
        {
            logger.warn("[getStartLevel] failed for bundle {}/{}, {}", i_bundle.getSymbolicName(), i_bundle.getVersion(), e);
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Being synchronized, concurrent callers change the start level one at a time.
     */
    public synchronized void changeFrameworkStartLevel(BundleContext i_bundleContext, int i_newStartLevel)
    {
        final AtomicBoolean syncStartLevelChange = new AtomicBoolean(false);

        Framework l_framework = (Framework) i_bundleContext.getBundle(0);
        final FrameworkStartLevel l_fwStartLevelObject;

        /*
         * Framework level changes are asynchronous, so completion is awaited
         * through a temporary framework listener.
         */
        // acquire framework start level object to trigger the startlevel change
        l_fwStartLevelObject = l_framework.adapt(FrameworkStartLevel.class);
        if (l_fwStartLevelObject == null)
            throw new IllegalStateException("Framework startlevel object could not be accessed");

        // activate framework startlevel listener
        syncStartLevelChange.set(false);
        l_fwStartLevelObject.setStartLevel(i_newStartLevel, new FrameworkListener[] { new FrameworkListener()
        {
            @Override
            public void frameworkEvent(FrameworkEvent e)
            {
                // The flag is set before notifyAll. If the notification comes before the waiter
                // calls wait, the next timed poll still sees the flag.
                syncStartLevelChange.set(true);
                synchronized (syncStartLevelChange)
                {
                    syncStartLevelChange.notifyAll();
                }
            }
        } });

        // Wait for startlevel change completion
        try
        {
            // Waking every POLL_WAIT_FOR_STARTLEVEL_CHANGE_MS means the loop rechecks the flag
            // even if no notification arrives. It also ends when the framework is stopping,
            // because the change may then never complete.
            while (!syncStartLevelChange.get() && l_framework.getState() != Bundle.STOPPING)
                synchronized (syncStartLevelChange)
                {
                    logger.debug("[changeFrameworkStartLevel] waiting for framework reach level {}", i_newStartLevel);
                    syncStartLevelChange.wait(POLL_WAIT_FOR_STARTLEVEL_CHANGE_MS);
                }

            logger.debug("[changeFrameworkStartLevel] start level now {}", l_fwStartLevelObject.getStartLevel());
        } catch (InterruptedException e)
        {
            // An interrupt is not passed on as an exception the caller can handle; it is turned
            // into an AssertionError.
            throw new AssertionError("[changeFrameworkStartLevel] start level change was interrupted", e); //$NON-NLS-1$
        }
    }
}
