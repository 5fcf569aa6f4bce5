/*
 * Installs the assembled boot bundle into an embedded Felix, together with the bundlerepository
 * and eventadmin bundles from the distribution folder. It then uses the boot bundle only through
 * EventAdmin events and its registered services. Requests are posted on the CLIENT_SEND topic with
 * an EVENT_ID and a parameter map. Answers come back on SERVER_SEND with the same id and go into a
 * queue, which also receives the boot/completed event that setup waits for. The second test checks
 * that the shutdown service lowers the start level before the framework stops.
 */
package se.zenlemex.pulsar.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import se.zenlemex.pulsar.module.boot.OsgiTestSupport;
import se.zenlemex.pulsar.module.boot.api.BootShutdownService;

/**
 * The real boot bundle of the assembled folder in an embedded Felix, reached through its services and
 * events as another bundle reaches them.
 */
class BootBundleIT {

    /**
     * Prefix shared by both directions: requests go to CLIENT_SEND and answers are read from
     * SERVER_SEND.
     */
    private static final String TOPIC = "se/zenlemex/pulsar/module/boot/";

    @TempDir
    Path dir;

    private Framework framework;
    private BundleContext context;
    /**
     * Filled by the event handler on EventAdmin delivery threads and drained by nextEvent; being a
     * blocking queue lets the test wait for the next event.
     */
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

    @BeforeEach
    void bootInAFramework() throws Exception {
        Path l_repo = dir.resolve("repo");
        String l_repository = OsgiTestSupport.repository(l_repo, OsgiTestSupport.module(l_repo, "a", "1.0.0", null));
        // The extra system packages are exported from the test class path. The installed bundles
        // import them, so the test and the boot bundle share classes such as BootShutdownService.
        // The boot bundle is given the one-module repository URL, target level 10 and default
        // module level 5.
        framework = OsgiTestSupport.startFramework(dir.resolve("fw"),
                "org.osgi.framework.system.packages.extra", "org.osgi.service.event;version=1.4.0,"
                        + "org.apache.felix.bundlerepository;version=2.1.0,org.slf4j;version=2.0.17,"
                        + "se.zenlemex.pulsar.launcher.exported;version=4.1.0,se.zenlemex.pulsar.module.boot.api;version=1.2.0",
                "obr.repository.url", l_repository,
                "pulsar.start.target.startlevel", "10", "pulsar.start.default.module.startlevel", "5");
        context = framework.getBundleContext();
        Hashtable<String, Object> l_topics = new Hashtable<>();
        // Registered before any bundle starts, so the boot/completed event cannot be missed.
        l_topics.put(EventConstants.EVENT_TOPIC, new String[] { "boot/completed", TOPIC + "SERVER_SEND" });
        context.registerService(EventHandler.class, events::add, l_topics);

        // The distribution folder comes from a system property and defaults to target/pulsar.
        Path l_dist = Paths.get(System.getProperty("pulsar.dist.dir", "target/pulsar"));
        List<Bundle> l_bundles = new java.util.ArrayList<>();
        // All bundles are installed before any of them starts. The boot bundle is added last, so
        // it starts after the repository and event admin bundles.
        for (File f : l_dist.resolve("lib/bundles").toFile().listFiles()) {
            if (f.getName().contains("bundlerepository") || f.getName().contains("eventadmin")) {
                l_bundles.add(context.installBundle(f.toURI().toString()));
            }
        }
        // Uses the first entry listed in the boot dist folder.
        l_bundles.add(context.installBundle(l_dist.resolve("modules/boot/dist").toFile().listFiles()[0].toURI().toString()));
        for (Bundle b : l_bundles) {
            b.start();
        }
        // Each test therefore starts only after the boot bundle has finished booting.
        assertEquals("boot/completed", nextEvent().getTopic());
    }

    @AfterEach
    void stop() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }

    private Event nextEvent() throws InterruptedException {
        // poll returns null on timeout, and the assertion turns a missing event into a failure.
        Event l_event = events.poll(PulsarRoot.TIMEOUT_MS, TimeUnit.MILLISECONDS);
        assertNotNull(l_event, "no event");
        return l_event;
    }

    private <T> T service(Class<T> i_type) {
        return context.getService(context.getServiceReference(i_type));
    }

    private Event request(String i_id, Map<String, Object> i_parameters) throws InterruptedException {
        Map<String, Object> l_properties = new HashMap<>();
        l_properties.put("EVENT_ID", i_id);
        l_properties.put("EVENT_PARAMETERS", i_parameters);
        // postEvent is asynchronous, so the answer is awaited through the queue. With only one
        // request in flight, the next event should be its answer.
        service(EventAdmin.class).postEvent(new Event(TOPIC + "CLIENT_SEND", l_properties));
        Event l_answer = nextEvent();
        assertEquals(TOPIC + "SERVER_SEND", l_answer.getTopic());
        assertEquals(i_id, l_answer.getProperty("EVENT_ID"));
        return l_answer;
    }

    @Test
    void eventRequestsAreAnsweredWithTheirId() throws Exception {
        Map<String, Object> l_deploy = new HashMap<>();
        l_deploy.put("COMMAND", "DEPLOY");
        // Resources are taken from the booted repository admin service, and the first request is
        // only a dry run.
        l_deploy.put("resourcelist", Arrays.asList(service(RepositoryAdmin.class).discoverResources("(symbolicname=a)")));
        l_deploy.put("dryRun", true);

        Map<?, ?> l_response = (Map<?, ?>) request("1", l_deploy).getProperty("EVENT_RESPONSE");
        assertTrue(l_response.get("result").toString().contains("Resources that would be installed:\n  a 1.0.0"), l_response.toString());

        l_deploy.put("dryRun", false);
        l_response = (Map<?, ?>) request("2", l_deploy).getProperty("EVENT_RESPONSE");
        assertTrue(l_response.get("result").toString().startsWith("Deployment successful\nResources to install:\n  a 1.0.0"), l_response.toString());
        assertTrue(Arrays.stream(context.getBundles()).anyMatch(b -> "a".equals(b.getSymbolicName()) && b.getState() == Bundle.ACTIVE));

        // Both refresh commands answer with an empty response map.
        assertEquals(Collections.emptyMap(), request("3", Collections.singletonMap("COMMAND", "REFRESH")).getProperty("EVENT_RESPONSE"));
        assertEquals(Collections.emptyMap(),
                     request("4", Collections.singletonMap("COMMAND", "REFRESH_REPOSITORIES")).getProperty("EVENT_RESPONSE"));

        l_deploy.remove("dryRun");
        // Without dryRun the request fails, and the NullPointerException comes back as the
        // EVENT_EXCEPTION property of an answer that still carries the request id.
        assertTrue(request("5", l_deploy).getProperty("EVENT_EXCEPTION") instanceof NullPointerException);
    }

    @Test
    void shutdownServiceLowersToLevelTwoAndStops() throws Exception {
        FrameworkStartLevel l_startLevel = framework.adapt(FrameworkStartLevel.class);
        // The framework was raised to the target level 10 during boot.
        assertEquals(10, l_startLevel.getStartLevel());
        List<Integer> l_levels = new CopyOnWriteArrayList<>();
        // called in the framework's stop thread as it begins to stop, before it lowers its level to 0
        context.addBundleListener((SynchronousBundleListener) e -> {
            // Only the system bundle's STOPPING event is recorded, together with the start level
            // at that moment.
            if (e.getType() == BundleEvent.STOPPING && e.getBundle().getBundleId() == 0) {
                l_levels.add(l_startLevel.getStartLevel());
            }
        });

        service(BootShutdownService.class).shutdown();

        assertEquals(FrameworkEvent.STOPPED, framework.waitForStop(PulsarRoot.TIMEOUT_MS).getType());
        // Exactly one level was recorded, and it was 2, so shutdown lowered the level to 2 before
        // the framework began stopping.
        assertEquals(Collections.singletonList(2), l_levels);
    }
}
