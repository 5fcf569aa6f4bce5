/*
 * Receives OSGi events on the CLIENT_SEND topic and queues them, and one background thread turns
 * each into a Deployer command and posts a reply on the SERVER_SEND topic. handleEvent only
 * enqueues and notifies under the queue's monitor. The worker waits on that same monitor, takes
 * events in arrival order and builds a reply map carrying the request's EVENT_ID plus either
 * EVENT_RESPONSE or EVENT_EXCEPTION. The worker starts in the constructor, registerHandler
 * subscribes the instance, and unregisterHandler withdraws it and stops the worker.
 */
package se.zenlemex.pulsar.module.boot;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;

import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootEventHandler implements EventHandler {

    enum Channel {
        CLIENT_SEND, SERVER_SEND
    }
    enum EventProperties {
        EVENT_ID, EVENT_RESPONSE, EVENT_EXCEPTION, EVENT_PARAMETERS
    }

    private static final Logger logger = LoggerFactory.getLogger(BootEventHandler.class);

    private static final String topicBase = "se/zenlemex/pulsar/module/boot";
    /**
     * Enum toString yields the constant name, so this topic is topicBase followed by
     * "/CLIENT_SEND".
     */
    private static final String listenTopic = topicBase+"/"+Channel.CLIENT_SEND.toString();
    private static final String sendTopic = topicBase+"/"+Channel.SERVER_SEND.toString();

    private final EventAdmin eventAdmin;
    private final Deployer deployer;
    /**
     * Shared between the threads delivering events and the worker; it is also used as the monitor
     * for wait and notify, so every access here synchronizes on it.
     */
    private final Queue<Event> queue;
    private final Thread worker;

    private ServiceRegistration<EventHandler> handlerServiceRegistration;

    public BootEventHandler(EventAdmin i_eventAdmin, Deployer i_deployer) {
        eventAdmin = i_eventAdmin;
        deployer = i_deployer;
        queue = new ConcurrentLinkedDeque<>();
        // The thread runs from construction until interrupted, even before registerHandler is
        // called.
        worker = new QueueWorker();
        worker.start();
    }

    enum EventAttribute {
        COMMAND
    }
    enum EventCommand {
        REFRESH, DEPLOY, REFRESH_REPOSITORIES
    }

    private class QueueWorker extends Thread {
        @Override
        public void run() {
            Event e = null;
            boolean l_continue = true;
            while(l_continue) {
                synchronized (queue) {
                    // The emptiness check is repeated after each wakeup. An interrupt is only
                    // noticed when wait throws on an empty queue, so events already queued are
                    // still processed before the thread exits.
                    while( queue.isEmpty() ) {
                        try {
                            queue.wait();
                        } catch( InterruptedException ie ) {
                            logger.debug("[QueueWorker:run] was interrupted, exiting");
                            l_continue = false;
                            break;
                        }
                    }
                    if (l_continue)
                        e = queue.remove();
                }
                if (l_continue) {
                    // If the event has no EVENT_PARAMETERS map, processEvent receives null and
                    // throws a NullPointerException, which is caught below and returned as
                    // EVENT_EXCEPTION.
                    Map<String, Object> l_input = (Map<String, Object>) e.getProperty(EventProperties.EVENT_PARAMETERS.toString());
                    Map<String, Object> l_output = new HashMap<>();
                    // The reply carries the request's EVENT_ID so the sender can match the reply
                    // to its request.
                    l_output.put(EventProperties.EVENT_ID.toString(), e.getProperty(EventProperties.EVENT_ID.toString()));

                    try {
                        l_output.put(EventProperties.EVENT_RESPONSE.toString(), processEvent(l_input));
                    } catch (Exception ex) {
                        logger.warn("[QueueWorker:run] processing event failed", ex);
                        l_output.put(EventProperties.EVENT_EXCEPTION.toString(), ex);
                    }

                    // A reply is posted for every dequeued event, whether processing succeeded or
                    // failed.
                    sendResponse(l_output);
                }
            }
        }
    }

    @Override
    public void handleEvent(Event i_event) {
        logger.trace("[handleEvent] {}", i_event);
        synchronized( queue ) {
            queue.add(i_event);
            // notify is enough because the single worker is the only thread waiting on this
            // monitor.
            queue.notify();
        }
    }
    private Map<String, Object> processEvent(Map<String, Object> i_eventParameters) throws Exception {
        Map<String, Object> l_response = new HashMap<>();

        // Commands match case-insensitively, e.g. "deploy" becomes DEPLOY. An unknown or missing
        // command is only logged, and the caller gets an empty response map.
        String l_command = (String) i_eventParameters.get(EventAttribute.COMMAND.toString());
        if (l_command != null) {
            EventCommand l_eventCommand = null;
            try {
                l_eventCommand = EventCommand.valueOf(l_command.toUpperCase());
            } catch(IllegalArgumentException e) {
                logger.warn("[processEvent] unknown event command received: {}",l_command, e);
            }
            // a failure of the command itself goes back as EVENT_EXCEPTION
            if (l_eventCommand != null) {
                // cases fall through: a deploy is followed by a refresh, and a refresh by a repository refresh
                switch(l_eventCommand) {
                    case DEPLOY:
                        // Reads the parameter keys "resourcelist" and "dryRun". The deploy call
                        // passes dryRun, the fixed flags false and true, and the deployer's own
                        // upgradeStrategy, and its result goes under the key "result".
                        List<Resource> l_resources = (List<Resource>) i_eventParameters.get("resourcelist");
                        Boolean l_dryRun = (Boolean)i_eventParameters.get("dryRun");
                        logger.debug("[processEvent] DEPLOY {}", l_resources.stream().map(Resource::getSymbolicName).collect(Collectors.toSet()) );
                        l_response.put("result", deployer.deploy(l_resources, l_dryRun, false, true, deployer.upgradeStrategy));
                    case REFRESH:
                        logger.debug("[processEvent] REFRESH");
                        deployer.refresh();
                    case REFRESH_REPOSITORIES:
                        logger.debug("[processEvent] REFRESH_REPOSITORIES");
                        deployer.refreshAllRepositories();
                        break;
                }
            }
        } else {
            logger.warn("[processEvent] no event command received");
        }

        return l_response;
    }

    private void sendResponse(Map<String, Object> i_response) {
        // postEvent delivers asynchronously, so the worker moves on to the next event without
        // waiting for listeners.
        Event l_event = new Event(sendTopic, i_response);
        eventAdmin.postEvent(l_event);
    }

    public void registerHandler(BundleContext i_bundleContext) {
        Dictionary<String, Object> l_properties = new Hashtable<>();
        // The handler is subscribed only to listenTopic, so it never receives its own replies on
        // sendTopic.
        l_properties.put(EventConstants.EVENT_TOPIC, new String[] {listenTopic});
        handlerServiceRegistration = i_bundleContext.registerService(EventHandler.class, this, l_properties);
        logger.debug("[registerHandler] registered boot event handler, listening on topic {}", listenTopic);
    }

    public void unregisterHandler() {
        // The null check lets this run even if registerHandler was never called.
        if (handlerServiceRegistration != null) {
            handlerServiceRegistration.unregister();
            logger.debug("[unregisterHandler] unregistered boot event handler");
        }
        // The interrupt ends the worker's wait. join returns after at most 5000 ms, so a worker
        // still busy with a deploy may keep running after this method returns.
        worker.interrupt();
        try {
            worker.join(5000);
        } catch (InterruptedException e) {
            logger.warn("[unregisterHandler] worker thread failed to exit within timeout");
        }
    }
}
