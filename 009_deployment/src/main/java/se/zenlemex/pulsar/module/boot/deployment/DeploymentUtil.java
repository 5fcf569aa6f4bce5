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

/**
 * Discovers and deploys repository resources through the Felix bundle repository, and refreshes
 * the framework afterwards. Instances are obtained through getInstance, which keeps a single
 * shared instance.
 */
public class DeploymentUtil {
	private static final Logger logger = LoggerFactory.getLogger(DeploymentUtil.class);

	private static final long DEPLOY_WAIT_BETWEEN_RETRIES_MS = 3000;
	private static final int DEPLOY_RETRIES_MAX = 30;

	private static final long REFRESH_TIMEOUT_MS = 60000;

	private final StartLevelUtil startLevelUtil;
	private final RepositoryAdmin repositoryAdmin;
	private final BundleContext bundleContext;

	private static DeploymentUtil singleton;

	/**
	 * Only the arguments of the first call are used; later calls return the existing instance and
	 * ignore their arguments.
	 */
	public static synchronized DeploymentUtil getInstance(BundleContext i_bundleContext, StartLevelUtil i_startLevelUtil, RepositoryAdmin i_repositoryAdmin) {
		if (DeploymentUtil.singleton == null) {
			DeploymentUtil.singleton = new DeploymentUtil(i_bundleContext, i_startLevelUtil, i_repositoryAdmin);
		}
		return DeploymentUtil.singleton;
	}

	DeploymentUtil(BundleContext i_bundleContext, StartLevelUtil i_startLevelUtil, RepositoryAdmin i_repositoryAdmin) {
		this.startLevelUtil = i_startLevelUtil;
		this.repositoryAdmin = i_repositoryAdmin;
		this.bundleContext = i_bundleContext;
	}

	/**
	 * Discover the given bundles, optionally exclude optional resources, optionally guard against bundle upgrades that would
	 * break dependencies for installed bundles
	 * @param i_bundleSymbolicNames
	 * @param i_excludeOptionalResources
	 * @param i_guardAgainstDependencyBreakage
	 */
	List<Resource> discover(String[] i_bundleSymbolicNames, boolean i_excludeOptionalResources, boolean i_guardAgainstDependencyBreakage) {
		logger.debug("[discover] excludeOptionalResources={}, includeAllUpgradeableResource={}, symbolicNames={}",
				i_excludeOptionalResources, i_guardAgainstDependencyBreakage, Arrays.toString(i_bundleSymbolicNames));
		// Felix resolver flags
		final int RESOLVERFLAGS = (i_guardAgainstDependencyBreakage ? 6 : 0)
				| (i_excludeOptionalResources ? 1 : 0);

		// resources to discover
		List<Resource> l_requiredResources = new ArrayList<>();
		Set<String> l_requiredResourcesSymbolicNamesSet = new HashSet<>();

		// installed bundles, to check for upgrades if guarding for dependency breakage
		List<Resource> l_localResources = new ArrayList<>();

		// discover given bundles. Log any bundle not found.
		for (String s : i_bundleSymbolicNames) {
			Resource l_resource;
			try {
				String l_resourceFilter = getResourceFilter(s, null);
				l_resource = selectNewestVersion(repositoryAdmin.discoverResources(l_resourceFilter));
			} catch (InvalidSyntaxException e) {
				throw new IllegalStateException("Discovery failed", e);
			}
			if (l_resource == null) {
				logger.error("[discover] Could not find bundle with symbolic name '{}', check that the correct packages and repository links are available", s);
			} else {
				l_requiredResources.add(l_resource);
				l_requiredResourcesSymbolicNamesSet.add(l_resource.getSymbolicName());
			}
		}

		// discover local resources, only if required
		if (i_guardAgainstDependencyBreakage) {
			// System and local repository resources are included, so the resolver checks that they
			// stay satisfied next to the upgraded bundles.
			Collections.addAll(l_localResources, repositoryAdmin.getSystemRepository().getResources());
			for (Resource lr : repositoryAdmin.getLocalRepository().getResources()) {
				// skip resources already discovered, i.e. overridden (upgraded)
				if (!l_requiredResourcesSymbolicNamesSet.contains(lr.getSymbolicName())) {
					l_localResources.add(lr);
				}
			}
		}

		Resolver l_resolver = null;
		boolean l_resolvable = false;
		boolean l_resourceSetModified = true;
		// Each pass builds a fresh resolver from the current sets. A pass that cannot resolve
		// repeats only if it removed an unsatisfied local resource or added an upgrade. The loop
		// ends because local resources are only ever removed and upgrades only ever added, and
		// nothing is changed when no unsatisfied resource is in the local set or has an upgrade.
		while (!l_resolvable && l_resourceSetModified) {
			l_resourceSetModified = false;

			l_resolver = repositoryAdmin.resolver();

			l_resolver.resolve(RESOLVERFLAGS);
			for (Resource r : l_requiredResources) {
				l_resolver.add(r);
			}
			for (Resource r : l_localResources) {
				l_resolver.add(r);
			}

			l_resolvable = l_resolver.resolve(RESOLVERFLAGS);

			// Unsatisfied resources whose symbolic name is already required are left in place. The
			// loop then cannot make progress on them and falls through to the failure below.
			for (Reason r : l_resolver.getUnsatisfiedRequirements()) {
				Resource l_unsatisfiedResource = r.getResource();
				// skip resources already discovered, i.e. overridden (upgraded)
				if (!l_requiredResourcesSymbolicNamesSet.contains(l_unsatisfiedResource.getSymbolicName())) {
					// An upgradeable resource needs to guard against dependency breaking, if one or
					// more of it's dependencies has been upgraded but not it.

					// Check if this upgradeable resource has a newer version. In any case it
					// is removed from the local discovery set
					if (i_guardAgainstDependencyBreakage) {
						// A newer repository version takes the place of the stale local one. Its
						// name is added to the set, so later passes treat it as required and not
						// as local.
						Resource l_upgrade = checkForResourceUpdate(l_unsatisfiedResource);
						if (l_upgrade != null) {
							logger.debug("[discover] found upgradeable resource {}/{} -> {}",
									l_upgrade.getSymbolicName(), l_unsatisfiedResource.getVersion(), l_upgrade.getVersion());
							l_requiredResources.add(l_upgrade);
							l_requiredResourcesSymbolicNamesSet.add(l_upgrade.getSymbolicName());
							l_resourceSetModified = true;
						}
					}
					// The unsatisfied resource is removed whether or not an upgrade was found, so
					// a local bundle with no upgrade simply drops out of the next resolve.
					l_resourceSetModified |= l_localResources.remove(l_unsatisfiedResource);
					logger.debug("[discover] removed resource from discovery set {}/{}",
							l_unsatisfiedResource.getSymbolicName(), l_unsatisfiedResource.getVersion());
				}
			}
		}
		// check for consistency after modifications, just to be safe
		if (!l_resolvable) {
			logger.warn("[discover] Unresolved requirements (missing modules?) when discovering {}", Arrays.toString(i_bundleSymbolicNames));
			for (Reason r : l_resolver.getUnsatisfiedRequirements()) {
				logger.warn("	{} -> {}", r.getResource(), r.getRequirement());
			}
			throw new IllegalStateException("Resolve failed due to unsatisfied requirements");
		}
		// add resources added during resolve to final set
		// NOTE: addition of this set happens last
		List<Resource> l_additionalRequiredResources = Arrays.asList(l_resolver.getRequiredResources());

		if (logger.isDebugEnabled()) {
			logger.debug("[discover] required resources (incl. upgradeables):");
			for (Resource r : l_requiredResources) {
				logger.debug("			{}", DeploymentUtil.resourceToString(r));
			}
			logger.debug("[discover] additional required resources found during resolve:");
			for (Resource r : l_additionalRequiredResources) {
				logger.debug("			{}", DeploymentUtil.resourceToString(r));
			}
		}

		// The returned list keeps its order: requested bundles first, then discovered upgrades,
		// then resources pulled in by the resolver.
		l_requiredResources.addAll(l_additionalRequiredResources);

		return l_requiredResources;
	}

	/**
	 * Deploy a set of resources, retrying if the framework state changes during deployment.
	 * @param i_resources
	 * @param i_startBundles
	 * @param i_excludeOptionalResources
	 * @return unsatisfied requirement or null
	 */
	public Reason[] deploy(List<Resource> i_resources, boolean i_startBundles, boolean i_excludeOptionalResources) {
		long l_timestamp = System.currentTimeMillis();
		// Felix resolver flags
		final int RESOLVERFLAGS = (i_startBundles ? 16 : 0) | (i_excludeOptionalResources ? 1 : 0);

		if (i_resources == null || i_resources.isEmpty()) {
			logger.debug("[deploy] Nothing to deploy");
			return null;
		}

		if (logger.isTraceEnabled()) {
			logger.trace("[deploy] deploying:");
			for (Resource r : i_resources) {
				logger.trace("			{}", r);
			}
		}

		// stop bundles that are candidates to update
		// avoid overlap of exports if a new version is already uploaded
		for (Resource r : i_resources) {
			Bundle b = lookupInstalledBundle(r.getSymbolicName(), null);
			if (b != null && b.getState() == Bundle.ACTIVE) {
				try {
					logger.debug("[deploy] stopping {}/{}", b.getSymbolicName(), b.getVersion());
					b.stop();

				} catch (BundleException e) {
					logger.warn("[deploy] failed to stop bundle {}/{}", b.getSymbolicName(), b.getVersion(), e);
				}
			}
		}

		// deploy the resources, retry if the framework state changes mid-deployment
		int l_retriesLeft = DEPLOY_RETRIES_MAX;
		boolean l_deployed = false;
		// At most 30 attempts with a 3000 ms pause between them, so retrying waits about 90
		// seconds in all.
		while (l_retriesLeft > 0) {
			l_retriesLeft--;

			// discover all the required resources
			Resolver l_resolver = repositoryAdmin.resolver();
			for (Resource r : i_resources) {
				l_resolver.add(r);
			}
			if (!l_resolver.resolve(RESOLVERFLAGS)) {
				// this should'nt happen, since the discovery process takes care of guaranteeing satisfiable requirements
				return l_resolver.getUnsatisfiedRequirements();
			}

			try {
				l_resolver.deploy(RESOLVERFLAGS);
				l_deployed = true;
				break;

			} catch (IllegalStateException e) {
				// the Felix framework state changed during the deployment process, abort and retry
				logger.debug("[deploy] Framework state changed during deployment process, retries left {}, {}", l_retriesLeft, e);
				try {
					Thread.sleep(DEPLOY_WAIT_BETWEEN_RETRIES_MS);
				} catch (InterruptedException e1) {
					// an interrupt ends the retries and is kept for the caller
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		if (!l_deployed) {
			logger.warn("[deploy] Deployment falied after {} retries, in {}ms", DEPLOY_RETRIES_MAX - l_retriesLeft, (System.currentTimeMillis() - l_timestamp));
			return null;
		}

		logger.debug("[deploy] Deployment completed in {}ms", (System.currentTimeMillis() - l_timestamp));
		return null;
	}

	/**
	 * Block while refresh is completed and dependent or newly deployed bundles have started
	 * @param i_bundlesToStart
	 */
	public synchronized void refresh(Set<String> i_bundlesToStart) {
		final long l_timestamp = System.currentTimeMillis();
		FrameworkWiring l_frameworkWiring = bundleContext.getBundle(0).adapt(FrameworkWiring.class);

		logger.debug("[refresh] refreshing...");

		// refresh affected, stop bundles in dependency chain before refresh
		List<Bundle> l_refreshDependencyClosure = new ArrayList<Bundle>(l_frameworkWiring.getDependencyClosure(l_frameworkWiring.getRemovalPendingBundles()));
		Collections.sort(l_refreshDependencyClosure, startLevelUtil.startLevelComparator);

		// stop in reverse start level order
		for (int i = l_refreshDependencyClosure.size() - 1; i >= 0; i--) {
			Bundle b = l_refreshDependencyClosure.get(i);
			if (b.getState() == Bundle.ACTIVE) {
				try {
					logger.trace("[refresh] stopping {}/{}", b.getSymbolicName(), b.getVersion());
					b.stop();

				} catch (BundleException e) {
					logger.warn("[refresh] failed to stop bundle {}/{}", b.getSymbolicName(), b.getVersion(), e);
				}
			}
		}

		// create a cyclic barrier to make this method block until the refresh is completed
		final CyclicBarrier l_barrier = new CyclicBarrier(2);

		// refresh the removal pending bundles, the listener releases the barrier when done
		l_frameworkWiring.refreshBundles(null, new FrameworkListener() {
			@Override
			public void frameworkEvent(FrameworkEvent i_frameworkEvent) {
				switch (i_frameworkEvent.getType()) {
				// ERROR has no break, so after logging it also releases the barrier and the caller
				// does not wait out the full timeout.
				case FrameworkEvent.ERROR :
					logger.warn("[refresh] error during refresh", i_frameworkEvent.getThrowable());
				case FrameworkEvent.PACKAGES_REFRESHED :
					try {
						l_barrier.await();
					} catch (InterruptedException | BrokenBarrierException e) { }
					break;
				default:
					logger.warn("[refresh] unexpected event: {}", i_frameworkEvent.getType());
				}
			}
		});

		try {
			// Waits at most 60 seconds; after a timeout or interrupt the restart phase still runs.
			l_barrier.await(REFRESH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			logger.debug("[refresh] refresh completed in {}ms", (System.currentTimeMillis() - l_timestamp));
		} catch (InterruptedException | TimeoutException | BrokenBarrierException e) {
			logger.warn("[refresh] interrupt/timeout problem", e);
		}

		// refresh done. (re)start dependent bundles and newly deployed bundles
		SortedSet<Bundle> l_bundlesToStart = new TreeSet<Bundle>(startLevelUtil.startLevelComparator);

		// add bundles from refresh dependency closure
		for (Bundle b : l_refreshDependencyClosure) {
			// Bundles are looked up again by symbolic name because after a refresh the installed
			// bundle for that name may be a different object.
			Bundle ba = lookupInstalledBundle(b.getSymbolicName(), null);
			if (ba != null) {
				logger.trace("[refresh] adding dependent bundle to start list: {}/{} [{}]",
						b.getSymbolicName(), b.getVersion(), b.getBundleId());
				l_bundlesToStart.add(ba);
			}
		}

		// add newly deployed bundles
		if (i_bundlesToStart != null) {
			for (String s : i_bundlesToStart) {
				Bundle b = lookupInstalledBundle(s, null);
				if (b != null) {
					logger.trace("[refresh] Adding newly deployed bundle to start list: {}/{} [{}]",
							b.getSymbolicName(), b.getVersion(), b.getBundleId());
					l_bundlesToStart.add(b);
				}
			}
		}

		// start in order
		for (Bundle b : l_bundlesToStart) {
			try {
				logger.trace("[refresh] Starting {}/{} [{}]", b.getSymbolicName(), b.getVersion(), b.getBundleId());
				b.start();
			} catch (BundleException e) {
				// Messages starting with "Unresolved constraint" are logged briefly without a
				// stack trace; all other start failures include it.
				if (e.getMessage().startsWith("Unresolved constraint")) {
					// unresolved constraints get a short warning without the stack trace
					logger.warn("[refresh] Failed to start bundle {}/{} [{}] because of missing dependencies: {}", b.getSymbolicName(), b.getVersion(), b.getBundleId(), e.getMessage());
				} else {
					logger.warn("[refresh] Failed to start bundle {}/{} [{}]", b.getSymbolicName(), b.getVersion(), b.getBundleId(), e);
				}
			}
		}
	}

	/**
	 * Select the newest version from a set of repository resources.
	 * @param i_resources
	 */
	static Resource selectNewestVersion(Resource[] i_resources) {
		Resource l_newestResource = null;
		for (Resource r : i_resources) {
			if ((l_newestResource == null) || (r.getVersion().compareTo(l_newestResource.getVersion()) > 0)) {
				l_newestResource = r;
			}
		}
		return l_newestResource;
	}

	/**
	 * Returns the first installed bundle that is not uninstalled and has the given name, plus the
	 * exact version when one is given. With a null version, any version matches.
	 */
	private Bundle lookupInstalledBundle(String i_bundleSymbolicName, Version i_version) {
		for (Bundle b : bundleContext.getBundles()) {
			if (b.getState() != Bundle.UNINSTALLED
					&& (b.getSymbolicName().equals(i_bundleSymbolicName))
					&& (i_version == null || (b.getVersion().compareTo(i_version) == 0))) {
				return b;
			}
		}
		return null;
	}

	private static String resourceToString(Resource i_resource) {
		String l_uri = i_resource.getURI();
		if (l_uri == null) {
			l_uri = "LOCAL";
		}
		return i_resource.getId() + ":[" + l_uri + "]";
	}

	/**
	 *
	 * @param i_resourceToUpdate
	 * @return the newer version of the resource, or null if none exists
	 */
	private Resource checkForResourceUpdate(Resource i_resourceToUpdate) {
		String l_symbolicName = i_resourceToUpdate.getSymbolicName();
		Version l_version = i_resourceToUpdate.getVersion();
		String l_resourceFilter = getResourceFilter(l_symbolicName, null);
		try {
			Resource l_updateableResource = selectNewestVersion(repositoryAdmin.discoverResources(l_resourceFilter));

			// Only a strictly newer version counts as an update; an equal version returns null.
			if (l_updateableResource != null && (l_updateableResource.getVersion().compareTo(l_version) > 0)) {
				return l_updateableResource;
			} else {
				return null;
			}
		} catch (InvalidSyntaxException e) {
			logger.warn("[checkForResourceUpdate] update discovery for {} failed ", i_resourceToUpdate, e);
			return null;
		}
	}

	/**
	 * The symbolic name is inserted into the LDAP filter as it is, without escaping. For example
	 * "a.b" gives "(symbolicname=a.b)".
	 */
	private static String getResourceFilter(String i_symbolicName, Version i_requiredVersion) {
		return i_requiredVersion == null ? "(symbolicname=" + i_symbolicName + ")" :
				"(&(symbolicname=" + i_symbolicName + ")(version=" + i_requiredVersion.toString() + "))";
	}
}
