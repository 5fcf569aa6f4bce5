package se.zenlemex.pulsar.module.boot;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.felix.bundlerepository.Reason;
import org.apache.felix.bundlerepository.Repository;
import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resolver;
import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.wiring.FrameworkWiring;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.zenlemex.pulsar.module.boot.api.DeploymentResult;
import se.zenlemex.pulsar.module.boot.impl.DeploymentResultBuilder;
import se.zenlemex.pulsar.module.boot.util.ResourceSet;

/**
 * Resolves and installs resources through the Felix bundle repository, lowering the framework
 * start level while it installs so that the new bundles are not started before the start level
 * controller has placed them.
 */
public class Deployer {

    /** Static slf4j logger. */
    private static final Logger logger = LoggerFactory.getLogger(Deployer.class);

    /** Maximum number of milliseconds to wait for refresh to be completed. */
    private static final long REFRESH_TIMEOUT_MS = 10_000;

    /** Maximum number of deploy retries to do. */
    private static final int DEPLOY_ITERATIONS_MAX = 10;

    /** Maximum number of resolve iterations. */
    private static final int RESOLVE_ITERATIONS_MAX = 10;

    /** Maximum number of milliseconds to wait for the start level event. */
    private static final long POLL_WAIT_FOR_STARTLEVEL_CHANGE_MS = 1_000;

    /** OSGi framework reference. */
    private final Framework framework;

    /** OSGi FrameworkStartLevel reference. */
    private final FrameworkStartLevel frameworkStartLevel;

    /** OSGi FrameworkWiring reference. */
    private final FrameworkWiring frameworkWiring;

    /** OSGi BundleContext reference. */
    private final BundleContext bundleContext;

    /** OSGi RepositoryAdmin reference. */
    private final RepositoryAdmin repositoryAdmin;

    /** The start level controller reference. */
    private final StartLevelController startLevelController;

    public Deployer(Framework i_framework,
                    FrameworkStartLevel i_frameworkStartLevel,
                    FrameworkWiring i_frameworkWiring,
                    BundleContext i_bundleContext,
                    RepositoryAdmin i_repositoryAdmin,
                    StartLevelController i_startLevelController) {
        bundleContext = i_bundleContext;
        framework = i_framework;
        frameworkStartLevel = i_frameworkStartLevel;
        frameworkWiring = i_frameworkWiring;
        repositoryAdmin = i_repositoryAdmin;
        startLevelController = i_startLevelController;
    }

    /**
     * Resolution strategy that, for each resource with an unsatisfied requirement, offers a
     * strictly newer version of that same symbolic name if one is known locally or in a
     * repository. An empty result tells deploy that the resource set was not changed.
     */
    public final Function<List<Reason>, List<Resource>> upgradeStrategy = (reasons) -> {
        List<Resource> l_upgradeableResources = new ArrayList<>();

        for (Reason r : reasons) {
            final Resource l_unsatisfiedResource = r.getResource();
            findLaterVersionThan(l_unsatisfiedResource.getSymbolicName(), l_unsatisfiedResource.getVersion())
                    .ifPresent(re -> {
                        logger.debug("[upgradeStrategy] found upgradeable resource {}/{} -> {}/{} {}",
                                l_unsatisfiedResource.getSymbolicName(),
                                l_unsatisfiedResource.getVersion(),
                                re.getSymbolicName(),
                                re.getVersion(),
                                re.getURI());
                        l_upgradeableResources.add(re);
                    });
        }
        return l_upgradeableResources;
    };

    /**
     * Resolve (populate the resource with dependencies) and deploy and install the given set of resources. Pre-install step to
     * install required dependencies.
     *
     * Algorithm:
     * 1. always include all installed bundles
     * 2. resolve request with all bundles
     * 3. if called with the force flag, do not include all installed bundles
     * 4. if resolve fails (a bundle must be upgraded) do not include an older version of a bundle
     * 5. if resolve fails (missing dependent bundles) include the resources supplied by the resolution strategy
     * 6. if resolve fails (due to other problems such as other requirements) stop the deployment with an error
     * 7. Check for multiple versions of a bundle in the deployment/resolved resources, if found, stop the deploy.
     * 8. Get deployment start level and change the framework to that level
     * 9. deploy the changes.
     * 10. refresh the framework to get the deployments in place
     * 11. call resolve on the start level controller
     * 12. change framework to the set level previous to deployment
     *
     * @param i_deploymentRequest the resource set to resolve
     * @param i_dryRun does not make any changes if this flag is true
     * @param i_force install the set, overriding dependencies
     * @param i_excludeOptionalResources do not consider optional requirements during the deployment
     * @param unsatisfiedResolutionStrategy when dependencies can not be resolved the function is called
     * @return a deployment result with information about the deployment status.
     */
    public synchronized DeploymentResult deploy(List<Resource> i_deploymentRequest,
                                                boolean i_dryRun,
                                                boolean i_force,
                                                boolean i_excludeOptionalResources,
                                                Function<List<Reason>, List<Resource>> unsatisfiedResolutionStrategy) {

        // Captured before any change so the framework can be put back to this level once
        // installation has finished.
        final int l_currentFrameworkLevel = getFrameworkLevel();

        /* Specify flags to various phases of the deployment. */
        final int RESOLVERFLAGS = 0
                | ((!i_force) ? (Resolver.NO_LOCAL_RESOURCES | Resolver.NO_SYSTEM_BUNDLE) : 0)
                | (i_excludeOptionalResources ? Resolver.NO_OPTIONAL_RESOURCES : 0);
        // Deployment never carries the no-local or no-system flags, so at install time the
        // resolver may still wire to bundles that are already installed. START marks the deployed
        // bundles for start; they activate when the framework reaches their start levels.
        final int DEPLOYERFLAGS = Resolver.START
                | (i_excludeOptionalResources ? Resolver.NO_OPTIONAL_RESOURCES : 0);

        /* Bundles present in the local repository (RepositoryAdmin getLocalRepository()). */
        final ResourceSet l_localResources = ResourceSet.of(repositoryAdmin.getLocalRepository().getResources());
        /* Bundles already installed in the system (RepositoryAdmin getSystemRepository()). */
        final ResourceSet l_localSystemResources = ResourceSet.of(repositoryAdmin.getSystemRepository().getResources());
        /* The resources requested to be deployed/installed. */
        final ResourceSet l_deploymentResources = ResourceSet.of(i_deploymentRequest);

        logDebugResourceSet("Local system resources:", l_localSystemResources);
        logDebugResourceSet("Local resources:", l_localResources);
        logDebugResourceSet("Deployment request:", l_deploymentResources);

        final DeploymentResultBuilder l_resultBuilder = new DeploymentResultBuilder(i_dryRun, i_force);

        /* Number of times the deploy process has iterated, max defined. */
        int l_deployIteration = 0;

        while (l_deployIteration < DEPLOY_ITERATIONS_MAX) {
            l_deployIteration += 1;

            // Rebuilt from scratch on every deploy iteration, so changes made by the strategy or
            // the resolver in a failed iteration do not carry over.
            final ResourceSet l_resolverResources = ResourceSet.empty();

            if (!i_force) {
                l_resolverResources.addAll(l_localSystemResources);
                l_resolverResources.addAll(l_localResources);
            }

            // The requested resources replace any installed resource that addOrReplaceAll treats
            // as the same, so a request for a newer version displaces the installed one.
            l_resolverResources.addOrReplaceAll(l_deploymentResources);

            Resolver l_resolver = null;
            boolean l_resolved = false;

            /* If false resolve will not re-run. */
            boolean l_resourceSetModified = true;

            /* Number of times the resolve process has iterated. */
            int l_resolveIteration = 0;

            // Stops when resolution succeeds, when a pass changed nothing (another pass would give
            // the same answer), or after 10 passes.
            while (!l_resolved && l_resourceSetModified && l_resolveIteration < RESOLVE_ITERATIONS_MAX) {
                l_resolveIteration += 1;
                l_resourceSetModified = false;

                String l_iterationMsg = String.format("(%s/%s)", l_deployIteration, l_resolveIteration);

                // A fresh resolver is taken on every pass because its state holds the resources
                // added on earlier passes.
                l_resolver = repositoryAdmin.resolver();

                // Resolves an empty resolver before any resources are added; the result is not
                // used.
                l_resolver.resolve(RESOLVERFLAGS);

                logDebugResourceSet(String.format("Resolver resource set %s:", l_iterationMsg), l_resolverResources);

                /* Populate the resolver state with the new resource set. */
                for (Resource r : l_resolverResources.getSet()) {
                    l_resolver.add(r);
                }

                l_resolved = l_resolver.resolve(RESOLVERFLAGS);

                logDebugResourceSet(String.format("Resolved additional required dependencies %s:", l_iterationMsg),
                        Arrays.asList(l_resolver.getRequiredResources()));

                final Reason[] l_unsatisfiedReasons = l_resolver.getUnsatisfiedRequirements();

                // The strategy is consulted even when resolve returned true, as long as reasons
                // are reported; any resource it returns forces another pass.
                if (l_unsatisfiedReasons.length > 0) {
                    List<Resource> l_addedByStrategy = unsatisfiedResolutionStrategy.apply(Arrays.asList(l_unsatisfiedReasons));
                    if (l_addedByStrategy.size() > 0) {
                        l_resourceSetModified = true;
                        for (Resource r : l_addedByStrategy) {
                            logger.debug("[deploy] unsatisfiedResolutionStrategy added (with replace): {} {} {}",
                                    r.getSymbolicName(), r.getVersion(), r.getURI());
                            l_resolverResources.addOrReplace(r);
                        }
                    }
                }

                if (l_resolved) {
                    List<Resource> l_requiredResources = Arrays.asList(l_resolver.getRequiredResources());
                    // Without force, a successful resolve that still pulled in extra resources is
                    // not accepted. The extras are folded into the set and resolution runs again,
                    // so the final pass needs nothing outside the explicit set. With force the
                    // result stands, but the extras are still recorded.
                    if (l_requiredResources.size() > 0) {
                        if (!i_force) {
                            l_resolved = false;
                            l_resourceSetModified = true;
                        }
                        for (Resource r : l_requiredResources) {
                            logger.debug("[deploy] resolver added requirement: {} {} {}",
                                    r.getSymbolicName(), r.getVersion(), r.getURI());
                            // Drops an installed bundle with the same symbolic name so that the
                            // pulled-in version takes its place rather than sitting next to it.
                            l_resolverResources.remove(rs -> rs.isLocal() && rs.getSymbolicName().equals(r.getSymbolicName()));
                            l_resolverResources.add(r);
                        }
                    }
                }
            }

            logDebugResourceSet("Final set of resolved resources (including local)", l_resolverResources);

            // l_resolver is set by the first pass, which always runs, so it is not null here.
            if (!l_resolved) {
                logger.warn("[deploy] Unsatisfied requirements");

                Arrays.stream(l_resolver.getUnsatisfiedRequirements()).forEach(reason -> {
                    final Resource res = reason.getResource();

                    l_resultBuilder.markResourceAsUnresolved(reason.getResource(), reason.getRequirement());

                    logger.debug("\t\t{}\t{}\t{} -> \t{}", res.getSymbolicName(), res.getVersion(),
                            res.isLocal() ? "local" : "repo",
                            reason.getRequirement());
                });
                l_resultBuilder.setMessage("Deployment failed due to unsatisfied requirements");
            }

            final List<Resource> l_conflictingVersions = l_resolverResources.getResourcesWithMultipleVersions();

            logDebugResourceSet("Conflicting resources:", l_conflictingVersions);

            // Two versions of one symbolic name in the final set fail the deploy even when
            // resolution succeeded, as the conflict check marks the result unresolved.
            if (!l_conflictingVersions.isEmpty()) {
                for (Resource r : l_conflictingVersions) {
                    l_resultBuilder.markResourceAsConflicting(r);
                }

                l_resolved = false;
            }

            // Only resources not already installed are installed, and only they are reported in
            // the result.
            final ResourceSet l_resourcesToBeInstalled = l_resolverResources.filter(r -> !r.isLocal());

            l_resourcesToBeInstalled.getSet().forEach(l_resultBuilder::addResource);

            if (l_resolved) {
                logDebugResourceSet("Resources that will be deployed (excluding local):", l_resourcesToBeInstalled);

                // One below the lowest registered start level among the new bundles, so none of
                // them start during install, but not below the boot's own level, as that would stop
                // the boot bundle that runs the deploy; it is capped at the current level so deploy
                // never raises it. For example, with new bundles at levels 4 and 7 and the framework
                // at 10, installation runs at 3. With nothing to install, the cap keeps the current
                // level.
                final int l_deployFrameworkLevel = Math.min(Math.max(
                        l_resourcesToBeInstalled.stream()
                                .mapToInt(r -> startLevelController.getRegisteredStartLevel(r.getSymbolicName()))
                                .min().orElse(Integer.MAX_VALUE) - 1, Boot.BOOT_START_LEVEL), l_currentFrameworkLevel);

                logger.debug("[deploy] Deployment framework level: {} (current level: {})",
                        l_deployFrameworkLevel, l_currentFrameworkLevel);

                boolean l_missingResources = false;
                for (Resource r : l_resourcesToBeInstalled.getSet()) {
                    try {
                        // Each URI is opened and closed at once to check that it can be read, so a
                        // bundle that cannot be fetched fails the deploy before anything is
                        // installed.
                        try (final InputStream l_inputStream = new URL(r.getURI()).openConnection().getInputStream()) {
                            // if this call returns without exception we assume that the input stream
                            // can be opened and used for the install.
                        }
                    } catch (Exception e) {
                        logger.debug("[deploy] URI for {} can not be opened: {}, {}",
                                r.getSymbolicName(), r.getURI(), e.getMessage());
                        l_resultBuilder.markResourceAsMissing(r);
                        l_missingResources = true;
                    }
                }

                if (l_missingResources) {
                    l_resultBuilder.setMessage("Deployment failed due to missing resources");
                } else if (!i_dryRun) {

                    try {
                        /* Discard old resolver, get a new one to clear the state. */
                        l_resolver = repositoryAdmin.resolver();

                        for (Resource r : l_resourcesToBeInstalled.getSet()) {
                            l_resolver.add(r);
                        }

                        // Resolves the resources against the current state. A false result starts
                        // the next deploy iteration, and after 10 iterations the deploy gives up.
                        l_resolved = l_resolver.resolve(DEPLOYERFLAGS);

                        if (!l_resolved) {
                            /* Retry the whole deployment iteration. */
                            logger.warn("[deploy] Previously resolved deployment failed, retrying");
                            continue;
                        }

                        // The level is lowered before installing, not after, so that a freshly
                        // installed bundle is never started at the old, higher level.
                        changeFrameworkLevel(l_deployFrameworkLevel);
                        try {
                            l_resolver.deploy(DEPLOYERFLAGS);

                            // Refresh and controller resolve run at the lowered level; only the final
                            // level change lets start levels take effect.
                            refresh();

                            startLevelController.resolve();
                        } finally {
                            // the previous level comes back whether or not the install went through
                            changeFrameworkLevel(l_currentFrameworkLevel);
                        }

                        // An IllegalStateException retries the iteration.
                        l_resultBuilder.setResolveCompleted().setMessage("Deployment successful");
                    } catch (IllegalStateException e) {
                        /* Retry the whole deployment iteration. */
                        continue;
                    }

                } else { /* on dry run there is no 'real' deployment. */
                    l_resultBuilder.setResolveCompleted().setMessage("Deployment successful");
                }
            }

            // Every path that gets here returns after a single deploy iteration; only the continue
            // statements loop again.
            return l_resultBuilder.build();
        }
        // Reached only when every iteration ended in continue.
        return l_resultBuilder.setMessage("Deployment operation was unable to complete with maximum number of resolver retries").build();
    }

    /**
     * Synchronized call to refresh all new/updated bundles.
     */
    public synchronized void refresh() {
        final long l_timestamp = System.currentTimeMillis();

        // Two parties: the framework's listener thread and this thread. The refresh completes only
        // when both reach the barrier.
        final CyclicBarrier l_barrier = new CyclicBarrier(2);

        // A null bundle list refreshes all bundles that have pending removal or update.
        frameworkWiring.refreshBundles(null, i_frameworkEvent -> {
            switch (i_frameworkEvent.getType()) {
                case FrameworkEvent.ERROR:
                    // Falls through on purpose so that an error event also releases the waiting
                    // thread, rather than leaving it until the timeout.
                    logger.warn("[refresh] Error during refresh", i_frameworkEvent.getThrowable());
                case FrameworkEvent.PACKAGES_REFRESHED:
                    try {
                        l_barrier.await();
                    } catch (InterruptedException | BrokenBarrierException e) {
                        // Ignored, the waiting side reports interrupts and timeouts.
                    }
                    break;
                default:
                    logger.warn("[refresh] Unexpected event: {}", i_frameworkEvent.getType());
                    break;
            }
        });

        try {
            // Waits at most 10 seconds. On timeout the barrier breaks, so a late listener gets
            // BrokenBarrierException, which it ignores, and is not left blocked.
            l_barrier.await(REFRESH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            logger.debug("[refresh] Refresh completed in {}ms", System.currentTimeMillis() - l_timestamp);
        } catch (InterruptedException | TimeoutException | BrokenBarrierException e) {
            logger.warn("[refresh] interrupt/timeout problem", e);
        }
    }

    private int getFrameworkLevel() {
        return frameworkStartLevel.getStartLevel();
    }

    /**
     * Changes the framework start level and polls for the level change event, since the start level change itself occurs
     * asynchronously.
     *
     * @param i_newStartLevel the new start level to change to.
     */
    public synchronized void changeFrameworkLevel(int i_newStartLevel) {
        // A new flag for each call so that an event from an earlier level change cannot satisfy
        // this one.
        final AtomicBoolean syncStartLevelChange = new AtomicBoolean(false);

        // The listener may run before the wait loop starts. Setting the flag before notifying
        // keeps that early signal from being lost, since the loop checks the flag first.
        frameworkStartLevel.setStartLevel(i_newStartLevel, (e) -> {
            /* boolean set to true when the specific change event has been received. */
            syncStartLevelChange.set(true);

            synchronized (syncStartLevelChange) {
                /* Signals waiting thread to recheck the exit criteria. */
                syncStartLevelChange.notifyAll();
            }

        });

        try {
            /* Will exit if the change event was received OR if the framework is stopping. This is to ensure that the
            framework is not stuck if the framework is stopping while waiting for this signal. */
            while (!syncStartLevelChange.get() && framework.getState() != Bundle.STOPPING) {
                synchronized (syncStartLevelChange) {
                    /* waits until the notification is received. */
                    logger.trace("[changeFrameworkLevel] waiting for framework reach level {}", i_newStartLevel);
                    syncStartLevelChange.wait(POLL_WAIT_FOR_STARTLEVEL_CHANGE_MS);
                }
            }

            logger.debug("[changeFrameworkLevel] Framework level now {}", frameworkStartLevel.getStartLevel());
        } catch (InterruptedException e) {
            logger.warn("[changeFrameworkLevel] Framework level change was interrupted", e);
        }

    }

    /**
     * Looks up a later version of the provided resource (signalled by issues with satisfying requirements) and its version.
     * @param i_symbolicName the symbolic name of the resource
     * @param i_version the current version of the symbolic resource
     * @return an optional with a {@code Resource} if a later version is discovered, otherwise returns an empty optional.
     */
    private Optional<Resource> findLaterVersionThan(String i_symbolicName,
                                                    Version i_version) {
        // Returns empty when the newest known version is equal to or older than the given version.
        return discoverLatestResourceVersion(i_symbolicName)
                .filter(r -> r.getVersion().compareTo(i_version) > 0); // make sure we return a more recent version, not the same.
    }

    /**
     * Query both the local (already installed resources) and the search the resolver repositories (RepositoryAdmin) for the latest
     * version of the given symbolic name. If no resources are found an empty optional is returned.
     * @param i_symbolicName the symbolic name to search for
     * @return an Optional with a Resource if the symbolic name was found, otherwise returns an empty optional.
     */
    public Optional<Resource> discoverLatestResourceVersion(String i_symbolicName) {

        /* If the version is not specified -> match any. */
        String l_resourceFilter = getResourceFilter(i_symbolicName, null);
        try {
            List<Resource> l_localResource = Arrays.stream(repositoryAdmin.getLocalRepository().getResources())
                    .filter(r -> r.getSymbolicName().equals(i_symbolicName))
                    .collect(Collectors.toList());

            // Repository resources are searched with the filter, while local resources are matched
            // by exact symbolic name; the two sets are then merged.
            List<Resource> l_repositoryResources = Arrays.stream(repositoryAdmin.discoverResources(l_resourceFilter))
                    .collect(Collectors.toList());

            return selectNewestVersion(l_localResource, l_repositoryResources);
        } catch (InvalidSyntaxException e) {
            logger.warn("[discoverLatestResourceVersion] Invalid resource filter {}", l_resourceFilter, e);
            return Optional.empty();
        }
    }

    /**
     * Selects the newest version of the available resources and if both an installed (local) version and a repository version is
     * selected, the local resource will be selected since the versions are equal.
     *
     * Sorts the provided lists according to the version and then select whichever resource is the most recent.
     *
     * @param i_resourcelists the list of resource lists to sort
     * @return Either the most recent Resource or an empty optional if the provided lists are empty.
     */
    @SafeVarargs
    private static Optional<Resource> selectNewestVersion(List<Resource>... i_resourcelists) {
        return Arrays.stream(i_resourcelists)
                .flatMap(List::stream)
                .max(Comparator.comparing(Resource::getVersion).thenComparing(r -> r.isLocal() ? 1 : 0));
    }

    /**
     * Construct a version filter string for the given symbolic name and version (if any).
     *
     * The filter is in the form:
     *
     * (symbolicname=%symname)
     *
     * if a version is not given (null). If a version is supplied (%version) the filter takes the following form:
     *
     * (&amp;(symbolicname=%symname)(version=%version))
     *
     * @param i_symbolicName the symbolic name to find and that needs to match.
     * @param i_requiredVersion optional if a specific version may be specified or can be set to null if the version does not
     *                          matter.
     * @return the constructed filter string.
     */
    private static String getResourceFilter(String i_symbolicName, Version i_requiredVersion) {
        // The symbolic name is inserted without escaping, so a name containing filter characters
        // such as parentheses yields an invalid filter, which the caller reports as an empty
        // result.
        return (i_requiredVersion == null) ?
                "(symbolicname=" + i_symbolicName + ")" :
                "(&(symbolicname=" + i_symbolicName + ")"
                        + "(version=" + i_requiredVersion.toString() + "))";

    }

    /**
     * Internal logging (debug) of a resource map.
     * @param i_title a string describing the given resource set
     * @param i_resourceMap the resource map to log, on debug level.
     */
    private void logDebugResourceMap(final String i_title, Map<String, Resource> i_resourceMap) {
        logDebugResourceSet(i_title, i_resourceMap.values());
    }

    private void logDebugResourceSet(final String i_title, ResourceSet i_resourceSet) {
        logDebugResourceSet(i_title, i_resourceSet.getSet());
    }

    /**
     * Internal logging (debug) of a resource collection.
     * @param i_title a string describing the given resource set
     * @param i_resources the Collection of resource to log, on debug level.
     */
    private void logDebugResourceSet(final String i_title, Collection<Resource> i_resources) {
        logger.debug("[logDebugResourceMap] {} ({} entries) {}",
                i_title, i_resources.size(),
                i_resources.isEmpty() ? "<empty>" : "");
        if (!i_resources.isEmpty()) {
            // Each column is truncated to one less than its width so that at least one space
            // always separates the columns.
            final String l_tableFormat = "  %-51.50s%-31.30s%-11.10s%-81.80s";
            logger.debug(String.format(l_tableFormat,
                    "Symbolic name",
                    "Version",
                    "Location",
                    "URI"));
            i_resources
                    .stream()
                    .sorted(Comparator.comparing(Resource::getSymbolicName).thenComparing(Resource::getVersion))
                    .forEachOrdered(r -> {
                        final String l_uri = Optional.ofNullable(r.getURI()).orElse("<n/a>");
                        String l_location;
                        if (r.isLocal()) {
                            // An installed resource is matched to a running bundle by name and
                            // version so that its bundle id and start level can be shown.
                            final Optional<Bundle> l_bundle = Arrays.stream(bundleContext.getBundles()).filter(b ->
                                    r.getSymbolicName().equals(b.getSymbolicName())
                                            && r.getVersion().equals(b.getVersion()))
                                    .findAny();

                            if (l_bundle.isPresent()) {
                                Bundle b = l_bundle.get();
                                BundleStartLevel l_bundleStartLevel = b.adapt(BundleStartLevel.class);
                                l_location = "[" + b.getBundleId() + "] (" + l_bundleStartLevel.getStartLevel() + ")";
                            } else {
                                l_location = "local";
                            }
                        } else {
                            l_location = "repo";
                        }
                        logger.debug(String.format(l_tableFormat,
                                r.getSymbolicName(),
                                r.getVersion(),
                                l_location,
                                l_uri));
                    });
        }
    }

    /**
     * Refresh all registered repositories by removing and re-adding each of them.
     */
    public void refreshAllRepositories() {
        final long l_timestamp = System.currentTimeMillis();
        final Repository[] l_repos = repositoryAdmin.listRepositories();
        for (Repository r : l_repos) {
            refreshRepository(r);
        }
        logger.debug("[refreshAllRepositories] {} repositories refreshed in {} ms", l_repos.length, System.currentTimeMillis() - l_timestamp);
    }

    /**
     * Refresh the repository by first removing the repository and then re-add it.
     *
     * @param i_repository the repository to attempt to refresh
     */
    private void refreshRepository(Repository i_repository) {
        // Only repositories whose URI parses as a URL are refreshed, so an unparseable one is not
        // removed and then lost when it fails to come back.
        if (isRecognizedURL(i_repository.getURI())) {
            // Removing first discards the cached metadata. If the add then fails, the repository
            // stays removed and is not retried here.
            repositoryAdmin.removeRepository(i_repository.getURI());
            try {
                repositoryAdmin.addRepository(i_repository.getURI());
                logger.trace("[refreshRepository] refreshed {}", i_repository.getURI());
            } catch (Exception e) {
                logger.warn("[refreshRepository] failed to refresh repository: {}", i_repository.getURI(), e);
            }
        } else {
            logger.warn("[refreshRepository] repository URL {} is not recognized and will not be refreshed", i_repository.getURI());
        }
    }

    private static boolean isRecognizedURL(String i_url) {
        try {
            new URL(i_url);
            return true;
        } catch (MalformedURLException e) {
            logger.warn("[isRecognizedURL] {} not recognized.", i_url, e);
            return false;
        }
    }
}
