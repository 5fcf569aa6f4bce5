/*
 * Accepts command events on the CLIENT_SEND topic, queues them, and has a worker thread started by
 * the constructor process each in arrival order before posting a reply on the SERVER_SEND topic.
 * The queue is the shared state: handleEvent adds and notifies under its monitor, and the worker
 * waits on that same monitor. Each reply carries the request's EVENT_ID plus either EVENT_RESPONSE
 * or EVENT_EXCEPTION. registerHandler must be called for events to arrive; unregisterHandler
 * withdraws the service and stops the worker.
 */
package se.zenlemex.pulsar.module.boot;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.zenlemex.pulsar.module.boot.deployment.DeploymentUtil;

public class BootEventHandler implements EventHandler {

    /**
     * Enum names form the last topic segment: CLIENT_SEND for requests received, SERVER_SEND for
     * replies posted.
     */
    enum Channel {
        CLIENT_SEND, SERVER_SEND
    }

    /**
     * Names used as keys in both the incoming event properties and the reply map.
     */
    enum EventProperties {
        EVENT_ID, EVENT_RESPONSE, EVENT_EXCEPTION, EVENT_PARAMETERS
    }

    private static final Logger logger = LoggerFactory.getLogger(BootEventHandler.class);

    private static final String topicBase = "se/zenlemex/pulsar/module/boot";

    /**
     * Resolves to "se/zenlemex/pulsar/module/boot/CLIENT_SEND", since an enum's toString is its
     * name.
     */
    private static final String listenTopic = topicBase + "/" + Channel.CLIENT_SEND.toString();

    private static final String sendTopic = topicBase + "/" + Channel.SERVER_SEND.toString();

    private final BundleContext bundleContext;
    private final RepositoryAdmin repositoryAdmin;
    private final EventAdmin eventAdmin;

    private final DeploymentUtil deploymentUtil;
    /**
     * Although a concurrent deque, it is used under synchronized(queue) because wait and notify
     * need its monitor.
     */
    private final Queue<Event> queue;

    private final Thread worker;

    private ServiceRegistration handlerServiceRegistration;



    public BootEventHandler(
            BundleContext i_bundleContext,
            RepositoryAdmin i_repositoryAdmin,
            EventAdmin i_eventAdmin,
            DeploymentUtil i_deploymentUtil) {
        super();
        bundleContext = i_bundleContext;
        repositoryAdmin = i_repositoryAdmin;
        eventAdmin = i_eventAdmin;
        deploymentUtil = i_deploymentUtil;
        queue = new ConcurrentLinkedDeque<Event>();
        worker = new QueueWorker();
        // The worker runs from construction, even before registerHandler; only unregisterHandler
        // stops it.
        worker.start();
    }

    /**
     * Key under which the command name is looked up in the event parameters map.
     */
    enum EventAttribute {
        COMMAND
    }

    enum EventCommand {
        REFRESH, DEPLOY
    }

    private class QueueWorker extends Thread {
        @Override
        public void run() {
            Event e = null;
            boolean l_continue = true;

            // The outer loop ends only when an interrupt arrives while the worker is waiting on an
            // empty queue.
            while (l_continue) {
                // Wait to be woken up by a handled event received
                // or an interrupt received (most likely means exit)
                synchronized (queue) {
                    // Re-checking in a loop guards against wakeups that find the queue still
                    // empty.
                    while (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException ie) {
                            logger.debug("[QueueWorker:run] was interrupted, exiting");
                            l_continue = false;
                            // The break leaves the wait loop; with l_continue false the remove and
                            // the work are skipped and the outer loop exits.
                            break;
                        }
                    }
                    if (l_continue) {
                        // Removes the head, so events are handled first in, first out.
                        e = queue.remove();
                    }
                }

                // Perform work only if no interrupt received
                if (l_continue) {

                    // If the event lacks EVENT_PARAMETERS, l_input is null and processEvent throws
                    // NullPointerException, which is caught below and sent back as
                    // EVENT_EXCEPTION.
                    Map<String, Object> l_input = (Map<String, Object>) e
                            .getProperty(EventProperties.EVENT_PARAMETERS.toString());
                    Map<String, Object> l_output = new HashMap<String, Object>();
                    // The request's EVENT_ID is echoed so the sender can match the reply; it is
                    // null when the request had none.
                    l_output.put(
                            EventProperties.EVENT_ID.toString(),
                            e.getProperty(EventProperties.EVENT_ID.toString()));

                    try {
                        l_output.put(
                                EventProperties.EVENT_RESPONSE.toString(),
                                processEvent(l_input));
                    } catch (Exception ex) {
                        // Any exception, including one from deploy or refresh, becomes the
                        // EVENT_EXCEPTION entry, so a reply is posted for every dequeued event.
                        logger.warn("[QueueWorker:run] processing event failed", ex);
                        l_output.put(EventProperties.EVENT_EXCEPTION.toString(), ex);
                    }
                    sendResponse(l_output);
                }
            }
        }
    }

    @Override
    public void handleEvent(Event i_event) {
        // Could be heavy stuff, must asynch process - do in worker thread.
        logger.trace("[handleEvent] {}", i_event);
        // Returns at once to the event dispatcher; notify wakes the single worker waiting on the
        // queue.
        synchronized (queue) {
            queue.add(i_event);
            queue.notify();
        }
    }

    private Map<String, Object> processEvent(
            Map<String, Object> i_eventParameters) throws Exception {
        Map<String, Object> l_response = new HashMap<String, Object>();
        String l_command = (String) i_eventParameters.get(EventAttribute.COMMAND.toString());
        if (l_command != null) {
            EventCommand l_eventCommand = null;
            try {
                // Matching is case-insensitive: "deploy" becomes DEPLOY, while "install" throws,
                // is logged, and leaves the command null so nothing runs.
                l_eventCommand = EventCommand.valueOf(l_command.toUpperCase());
            } catch (IllegalArgumentException e) {
                logger.warn("[processEvent] unknown event command received: {}", l_command, e);
            }
            // a failure of the command itself goes back in the reply
            if (l_eventCommand != null) {
                switch (l_eventCommand) {
                    case DEPLOY:
                        // Expects a List of Resource under "resourcelist"; after deploying, only
                        // the symbolic names of those resources are refreshed, with duplicates
                        // collapsed by the set.
                        List<Resource> l_resources = (List<Resource>) i_eventParameters
                                .get("resourcelist");
                        deploymentUtil.deploy(l_resources, false, true);
                        Set<String> l_symbolicNameSet = new HashSet<String>();
                        for (Resource r : l_resources) {
                            l_symbolicNameSet.add(r.getSymbolicName());
                        }
                        deploymentUtil.refresh(l_symbolicNameSet);
                        break;
                    case REFRESH:
                        // Passes null instead of a name set, unlike DEPLOY.
                        deploymentUtil.refresh(null);
                        break;
                    default:
                }
            }
        } else {
            logger.warn("[processEvent] no event command received");
        }
        return l_response;
    }

    private void sendResponse(Map<String, Object> i_response) {
        // postEvent delivers asynchronously, so the worker does not wait for reply handlers.
        Event l_event = new Event(sendTopic, i_response);
        eventAdmin.postEvent(l_event);
    }

    public void registerHandler(BundleContext i_bundleContext) {
        Dictionary i_properties = new Hashtable<String, Object>();
        // "event.topics" is the EventAdmin subscription property; only the exact CLIENT_SEND topic
        // is matched.
        i_properties.put("event.topics", new String[] {listenTopic});
        handlerServiceRegistration = i_bundleContext.registerService(
                EventHandler.class.getName(),
                this,
                i_properties);
        logger.debug("[registerHandler] registered boot event handler, listening on topic {}", listenTopic);
    }

    public void unregisterHandler() {
        // If registerHandler was never called, only the worker is stopped.
        if (handlerServiceRegistration != null) {
            handlerServiceRegistration.unregister();
            logger.debug("[unregisterHandler] unregistered boot event handler");
        }
        // The interrupt ends the worker's wait; if it is processing an event, that event is
        // finished first.
        worker.interrupt();
        try {
            // Waits at most 5 s, then returns whether or not the worker has exited.
            worker.join(5000);
        } catch (InterruptedException e) {
            logger.warn("[unregisterHandler] worker thread failed to exit within timeout");
        }
    }
}
