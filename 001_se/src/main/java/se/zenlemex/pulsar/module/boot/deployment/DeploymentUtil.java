package se.zenlemex.pulsar.module.boot.deployment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.felix.bundlerepository.Reason;
import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resolver;
import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.Version;
import org.osgi.framework.wiring.FrameworkWiring;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentUtil
{
    private static final Logger logger = LoggerFactory.getLogger(DeploymentUtil.class);

    // ** Deployment/refresh constants
    // Framework pause between retries for resolve/deploy failure
    private static final long DEPLOY_WAIT_BETWEEN_RETRIES_MS = 3000;
    // Number of retries for resolve/deploy failure before giving up
    private static final int DEPLOY_RETRIES_MAX = 30;
    // Refresh timeout
    private static final long REFRESH_TIMEOUT_MS = 60 * 1000;

    private final StartLevelUtil startLevelUtil;
    private final RepositoryAdmin repositoryAdmin;
    private final BundleContext bundleContext;

    // ** Singleton pattern
    private static DeploymentUtil singleton;

    public static synchronized DeploymentUtil getInstance(BundleContext i_bundleContext,
            StartLevelUtil i_startLevelUtil, RepositoryAdmin i_repositoryAdmin)
    {
        if (DeploymentUtil.singleton == null)
            DeploymentUtil.singleton = new DeploymentUtil(i_bundleContext, i_startLevelUtil, i_repositoryAdmin);
        return DeploymentUtil.singleton;
    }

    /** Package-level constructor for unit test */
    DeploymentUtil(BundleContext i_bundleContext, StartLevelUtil i_startLevelUtil,
            RepositoryAdmin i_repositoryAdmin)
    {
        this.startLevelUtil = i_startLevelUtil;
        this.repositoryAdmin = i_repositoryAdmin;
        this.bundleContext = i_bundleContext;
    }

    /**
     * Discover all resources required to deploy the bundles with the given
     * symbolic names, selecting the newest available version of each.
     * 
     * Local candidate resources that lead to unsatisfied requirements are
     * removed from the discovery set; when guarding against dependency
     * breakage, newer versions of such resources are added if available.
     * 
     * @param i_bundleSymbolicNames
     *            list of symbolic names (no version) for deployable resources
     *            to be discovered
     * @param i_excludeOptionalResources
     *            exclude any non mandatory package/bundle dependencies during
     *            resolve phase
     * @param i_guardAgainstDependencyBreakage
     *            include system and local resources in the resolve and replace
     *            any clashing but unsatisfied local resources with their
     *            newest available versions
     * @return list of resources to install
     */
    List<Resource> discover(String[] i_bundleSymbolicNames, boolean i_excludeOptionalResources,
            boolean i_guardAgainstDependencyBreakage)
    {
        logger.debug("[discover] excludeOptionalResources={}, includeAllUpgradeableResource={}, symbolicNames={}",
                i_excludeOptionalResources, i_guardAgainstDependencyBreakage, Arrays.toString(i_bundleSymbolicNames));

        // With guarding on, local and system resources are not pulled in implicitly; they are
        // added explicitly from the extendable set below, so clashing ones can be dropped one by
        // one.
        int RESOLVERFLAGS = (i_guardAgainstDependencyBreakage ? (Resolver.NO_LOCAL_RESOURCES | Resolver.NO_SYSTEM_BUNDLE) : 0)
                | (i_excludeOptionalResources ? Resolver.NO_OPTIONAL_RESOURCES : 0);

        // initial set of required resources
        List<Resource> l_requiredResources = new ArrayList<>();
        // Symbolic names already chosen for install; local resources with these names are never
        // added to the extendable set and are never removed from the resolve.
        Set<String> l_requiredResourcesSymbolicNamesSet = new HashSet<>();

        /**
         * Set of (local) resources which the resolve algorithm may disregard if
         * they are determined to clash with the added resources. This set is
         * populated with system and local repository resources
         */
        List<Resource> l_extendableResourceSet = new ArrayList<>();

        // Find required resources
        for (String s : i_bundleSymbolicNames)
        {
            Resource l_resource;
            try
            {
                String l_resourceFilter = getResourceFilter(s, null);
                // An unknown name yields null here rather than an exception, because
                // selectNewestVersion returns null for an empty array.
                l_resource = selectNewestVersion(this.repositoryAdmin.discoverResources(l_resourceFilter));
            } catch (InvalidSyntaxException e)
            {
                throw new IllegalStateException("Discovery failed", e);
            }
            // Add found resource to set, if multiple versions were found, select
            // the one with the newest version.
            if (l_resource == null)
            {
                logger.error(
                        "[discover] Could not find bundle with symbolic name '{}', check that the correct packages and repository links are available", //$NON-NLS-1$
                        s);
            } else
            {
                l_requiredResources.add(l_resource);
                l_requiredResourcesSymbolicNamesSet.add(l_resource.getSymbolicName());
            }
        } // end-for: iteration over desired resource symbolic names

        // populate candidate set from system and deployed local resources
        // disregard all local but identified resources

        if (i_guardAgainstDependencyBreakage)
        {
            Collections.addAll(l_extendableResourceSet, this.repositoryAdmin.getSystemRepository().getResources());

            for (Resource lr : this.repositoryAdmin.getLocalRepository().getResources())
                if (!l_requiredResourcesSymbolicNamesSet.contains(lr.getSymbolicName()))
                    l_extendableResourceSet.add(lr);
        }

        // Starts as "modified" so the resolve loop runs at least once.
        boolean l_resourceSetModified = true, l_resolvable = false;
        Resolver l_resolver = null;
        // Loop using l_resolver to get transitive dependencies of
        // i_bundleSymbolicNames
        while (!l_resolvable && l_resourceSetModified)
        {
            l_resourceSetModified = false;

            // l_resolver: fetch and resolve all mandatory dependencies
            l_resolver = this.repositoryAdmin.resolver();
            l_resolver.resolve(RESOLVERFLAGS);

            // add resources from the required resource set
            for (Resource r : l_requiredResources)
                l_resolver.add(r);

            // add resources from the extendable resource set
            for (Resource r : l_extendableResourceSet)
                l_resolver.add(r);

            // The earlier resolve on the empty resolver only primes it; this result is the one
            // that decides the loop.
            l_resolvable = l_resolver.resolve(RESOLVERFLAGS);

            // Any local candidate resource which leads to an unsatisfiable
            // requirement should be disregarded
            for (Reason r : l_resolver.getUnsatisfiedRequirements())
            {
                Resource l_unsatisfiedResource = r.getResource();
                // Unsatisfied requirements of explicitly required resources are not handled here;
                // they leave the set unchanged and end the loop with a failure below.
                if (!l_requiredResourcesSymbolicNamesSet.contains(l_unsatisfiedResource.getSymbolicName()))
                {
                    if (i_guardAgainstDependencyBreakage)
                    {
                        // lookup any available update at remote sources
                        Resource l_upgrade = checkForResourceUpdate(l_unsatisfiedResource);
                        if (l_upgrade != null)
                        {
                            logger.debug("[discover] found upgradeable resource {}/{} -> {}", l_upgrade.getSymbolicName(),
                                    l_unsatisfiedResource.getVersion(), l_upgrade.getVersion());
                            // The upgrade joins the required set, so later passes keep it even if
                            // it in turn reports unsatisfied requirements.
                            l_requiredResources.add(l_upgrade);
                            l_requiredResourcesSymbolicNamesSet.add(l_upgrade.getSymbolicName());
                            l_resourceSetModified = true;
                        }
                    }
                    // Only a change to the sets forces another pass: a resource that is not in the
                    // extendable set and has no upgrade would give the same resolve again.
                    // remove the candidate resource
                    l_resourceSetModified |= l_extendableResourceSet.remove(l_unsatisfiedResource);
                    logger.debug("[discover] removed resource from discovery set {}/{}", l_unsatisfiedResource.getSymbolicName(), l_unsatisfiedResource.getVersion());
                }
            }
        }

        // Reached when a pass changed nothing, for example only required resources were
        // unsatisfied.
        if (!l_resolvable)
            throw new IllegalStateException("Resolve failed due to unsatisfied requirements"); //$NON-NLS-1$

        // The resolver from the last, successful pass supplies the transitive dependencies.
        List<Resource> l_additionalRequiredResources = Arrays.asList(l_resolver.getRequiredResources());

        if (logger.isDebugEnabled())
        {
            logger.debug("[discover] required resources (incl. upgradeables):"); //$NON-NLS-1$
            for (Resource r : l_requiredResources)
                logger.debug("\t\t\t{}", resourceToString(r)); //$NON-NLS-1$

            logger.debug("[discover] additional required resources found during resolve:"); //$NON-NLS-1$
            for (Resource r : l_additionalRequiredResources)
                logger.debug("\t\t\t{}", resourceToString(r)); //$NON-NLS-1$
        }

        // add transitive dependencies found during resolve
        l_requiredResources.addAll(l_additionalRequiredResources);

        return l_requiredResources;
    }

    /**
     * Deploys and optionally starts some resources
     * 
     * @param i_resources
     * @param i_startBundles
     * @param i_excludeOptionalResources
     * @return <code>null</code> if deployment succeeded or gave up after
     *         retries, otherwise unsatisfied requirements encountered during
     *         resolve
     */
    public Reason[] deploy(List<Resource> i_resources, boolean i_startBundles, boolean i_excludeOptionalResources)
    {
        long l_timestamp = System.currentTimeMillis();

        int RESOLVERFLAGS = (i_startBundles ? Resolver.START : 0) | (i_excludeOptionalResources ? Resolver.NO_OPTIONAL_RESOURCES : 0);

        // install
        if (i_resources != null && !i_resources.isEmpty())
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("[deploy] deploying:");
                for (Resource r : i_resources)
                    logger.trace("\t\t\t{}", r);
            }

            // stop bundle if active before deploying, but do not uninstall.
            for (Resource r : i_resources)
            {
                Bundle b = lookupInstalledBundle(r.getSymbolicName(), null);
                if (b != null)
                    if (b.getState() == Bundle.ACTIVE)
                    {
                        try
                        {
                            logger.debug("[deploy] stopping {}/{}", b.getSymbolicName(), b.getVersion()); //$NON-NLS-1$
                            b.stop();
                        } catch (BundleException e)
                        {
                            logger.warn("[deploy] failed to stop bundle {}/{}", b.getSymbolicName(), b.getVersion(), e); //$NON-NLS-1$
                        }
                    }
            }

            int l_retriesLeft = DEPLOY_RETRIES_MAX;
            boolean l_deployed = false;
            // Up to 30 tries with 3000 ms pauses, so a busy framework can hold this for about 90
            // s.
            deploy_loop: while (l_retriesLeft > 0)
            {
                l_retriesLeft--;
                Resolver l_resolver = this.repositoryAdmin.resolver();
                for (Resource r : i_resources)
                    l_resolver.add(r);

                // resolve
                if (!l_resolver.resolve(RESOLVERFLAGS))
                    return l_resolver.getUnsatisfiedRequirements();
                // deploy
                try
                {
                    l_resolver.deploy(RESOLVERFLAGS);
                    l_deployed = true;
                    break deploy_loop; // success
                } catch (IllegalStateException e)
                {
                    logger.debug("[deploy] Framework state changed during deployment process, retries left {}, {}", l_retriesLeft, e);
                    try
                    {
                        Thread.sleep(DEPLOY_WAIT_BETWEEN_RETRIES_MS);
                    } catch (InterruptedException e1)
                    {
                        // an interrupt ends the retries and is kept for the caller
                        Thread.currentThread().interrupt();
                        break deploy_loop;
                    }
                }
            }
            if (!l_deployed)
                logger.warn("[deploy] Deployment falied after {} retries, in {}ms", DEPLOY_RETRIES_MAX - l_retriesLeft, System.currentTimeMillis() - l_timestamp);
            else
                logger.debug("[deploy] Deployment completed in {}ms", System.currentTimeMillis() - l_timestamp);
        } else
            logger.debug("[deploy] Nothing to deploy");

        // Gives null both on success and after all retries failed, so callers cannot tell the two
        // apart.
        return null;
    }

    /**
     * Refreshes bundles pending removal and their dependency closure, then
     * starts the affected bundles and the given newly deployed bundles in
     * start level order.
     */
    public synchronized void refresh(Set<String> i_bundlesToStart)
    {
        long l_timestamp = System.currentTimeMillis();
        // Bundle 0 is the system bundle; FrameworkWiring gives access to refresh and dependency
        // closures.
        FrameworkWiring l_frameworkWiring = bundleContext.getBundle(0L).adapt(FrameworkWiring.class);
        logger.debug("[refresh] refreshing..."); //$NON-NLS-1$

        // stop affected bundles in start level descending order
        List<Bundle> l_refreshDependencyClosure = new ArrayList<>(
                l_frameworkWiring.getDependencyClosure(l_frameworkWiring.getRemovalPendingBundles()));

        // sort by start level, then iterate backwards to stop in the correct order.
        Collections.sort(l_refreshDependencyClosure, this.startLevelUtil.startLevelComparator);
        // Walked from the highest start level down, so dependents stop before what they depend on.
        for (int i = l_refreshDependencyClosure.size() - 1; i >= 0; i--)
        {
            Bundle b = l_refreshDependencyClosure.get(i);
            if (b.getState() == Bundle.ACTIVE)
                try
                {
                    logger.trace("[refresh] stopping {}/{}", b.getSymbolicName(), b.getVersion()); //$NON-NLS-1$
                    b.stop();
                } catch (BundleException e)
                {
                    logger.warn("[refresh] failed to stop bundle {}/{}", b.getSymbolicName(), b.getVersion(), e); //$NON-NLS-1$
                }
        }

        // Two parties: this thread and the refresh listener, so each waits until the other
        // arrives.
        final CyclicBarrier l_barrier = new CyclicBarrier(2);
        l_frameworkWiring.refreshBundles(null, new FrameworkListener[] { new FrameworkListener()
        {
            public void frameworkEvent(FrameworkEvent event)
            {
                switch (event.getType())
                {
                // ERROR falls through on purpose so the waiting thread is still released after a
                // failed refresh.
                case FrameworkEvent.ERROR:
                    logger.warn("[refresh] error during refresh", event.getThrowable());
                case FrameworkEvent.PACKAGES_REFRESHED:
                    try
                    {
                        l_barrier.await();
                    } catch (InterruptedException | BrokenBarrierException ignore)
                    {
                    }
                    break;
                default:
                    logger.warn("[refresh] unexpected event: {}", event.getType());
                }
            }
        } });

        // Wait for refresh action to complete
        try
        {
            // After 60 s without a refresh event the method goes on and starts bundles anyway;
            // only a warning is logged.
            l_barrier.await(REFRESH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            logger.debug("[refresh] refresh completed in {}ms", System.currentTimeMillis() - l_timestamp); //$NON-NLS-1$
        } catch (InterruptedException | TimeoutException | BrokenBarrierException e)
        {
            logger.warn("[refresh] interrupt/timeout problem", e); //$NON-NLS-1$
        }

        /*
         * Create list of bundles to start ascending up the start level ladder
         * to make sure they are properly started. Bundles affected by the
         * refresh become candidates to be started.
         */
        SortedSet<Bundle> l_bundlesToStart = new TreeSet<Bundle>(this.startLevelUtil.startLevelComparator);
        // a) dependency closure
        for (Bundle b : l_refreshDependencyClosure)
        {
            // Looked up again by symbolic name because a refresh can leave a new bundle object for
            // that name in place of the old one.
            Bundle ba = lookupInstalledBundle(b.getSymbolicName(), null);
            if (ba != null)
            {
                logger.trace("[refresh] adding dependent bundle to start list: {}/{} [{}]", b.getSymbolicName(),
                        b.getVersion(), b.getBundleId());
                l_bundlesToStart.add(ba);
            }
        }
        // b) newly deployed bundles
        if (i_bundlesToStart != null)
            for (String s : i_bundlesToStart)
            {
                Bundle b = lookupInstalledBundle(s, null);
                if (b != null)
                {
                    logger.trace("[refresh] Adding newly deployed bundle to start list: {}/{} [{}]", b.getSymbolicName(),
                            b.getVersion(), b.getBundleId());
                    l_bundlesToStart.add(b);
                }
            }

        /*
         * Start the collected bundles, catching exceptions thrown for bundles
         * which failed to resolve
         */
        for (Bundle b : l_bundlesToStart)
            try
            {
                logger.trace("[refresh] Starting {}/{} [{}]", b.getSymbolicName(), b.getVersion(), b.getBundleId()); //$NON-NLS-1$
                b.start();
            } catch (BundleException e)
            {
                // Relies on the framework's message wording to tell missing dependencies apart
                // from other failures; a null message would throw here.
                if (e.getMessage().startsWith("Unresolved constraint"))
                    logger.warn("[refresh] Failed to start bundle {}/{} [{}] because of missing dependencies: {}", b.getSymbolicName(),
                            b.getVersion(), b.getBundleId(), e.getMessage());
                else
                    logger.warn("[refresh] Failed to start bundle {}/{} [{}]", b.getSymbolicName(), b.getVersion(), b.getBundleId(), e); //$NON-NLS-1$
            }
    }

    /**
     * @param i_resources
     * @return the resource with the highest version, or <code>null</code> if
     *         none given
     */
    static Resource selectNewestVersion(Resource[] i_resources)
    {
        Resource l_newestResource = null;
        // An empty array gives null; on equal versions the first one found is kept.
        for (Resource r : i_resources)
            if (l_newestResource == null || r.getVersion().compareTo(l_newestResource.getVersion()) > 0)
                l_newestResource = r;

        return l_newestResource;
    }

    private Bundle lookupInstalledBundle(String i_bundleSymbolicName, Version i_version)
    {
        // Returns the first installed match in getBundles order; a null symbolic name on a bundle
        // would throw here.
        for (Bundle b : this.bundleContext.getBundles())
            if (b.getState() != Bundle.UNINSTALLED && b.getSymbolicName().equals(i_bundleSymbolicName)
                    && (i_version == null || b.getVersion().compareTo(i_version) == 0))
                return b;

        return null;
    }

    @SuppressWarnings("null")
    private static String resourceToString(Resource i_resource)
    {
        String l_uri = i_resource.getURI();
        if (l_uri == null)
            l_uri = "LOCAL";
        return i_resource.getId() + ":[" + l_uri + "]";
    }

    /**
     * @param i_resourceToUpdate
     * @return upgradeable resource or <code>null</code>
     */
    private Resource checkForResourceUpdate(Resource i_resourceToUpdate)
    {
        // available real newer resource?
        String l_symbolicName = i_resourceToUpdate.getSymbolicName();
        Version l_version = i_resourceToUpdate.getVersion();
        String l_resourceFilter = getResourceFilter(l_symbolicName, null);
        try
        {
            Resource l_updateableResource = selectNewestVersion(this.repositoryAdmin.discoverResources(l_resourceFilter));
            if (l_updateableResource != null && l_updateableResource.getVersion().compareTo(l_version) > 0)
                return l_updateableResource;

        } catch (InvalidSyntaxException e)
        {
            logger.warn("[checkForResourceUpdate] update discovery for {} failed ", i_resourceToUpdate, e);
        }
        return null;
    }

    @SuppressWarnings("null")
    private static String getResourceFilter(String i_symbolicName, Version i_requiredVersion)
    {
        // The symbolic name is inserted into the filter without escaping, so LDAP special
        // characters in a name would change the filter.
        return i_requiredVersion == null ? "(symbolicname=" + i_symbolicName + ")" : //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                "(&(symbolicname=" + i_symbolicName + ")(version=" + i_requiredVersion.toString() + "))"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }

}
