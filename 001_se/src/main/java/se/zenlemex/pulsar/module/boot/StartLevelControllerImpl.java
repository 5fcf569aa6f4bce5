package se.zenlemex.pulsar.module.boot;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartLevelControllerImpl implements BundleListener, StartLevelController {

    private static final String HEADER_PULSAR_STARTLEVEL = "Pulsar-StartLevel";
    private static final Logger logger = LoggerFactory.getLogger(StartLevelControllerImpl.class);

    /**
     * The map is synchronized because registrations come from the boot thread while bundleChanged
     * runs on framework event threads.
     */
    private final Map<String, Integer> startLevelMap = Collections
            .synchronizedMap(new HashMap<String, Integer>());

    private final AtomicInteger nextStartLevel;

    protected StartLevelControllerImpl(int i_nextStartLevel) {
        nextStartLevel = new AtomicInteger(i_nextStartLevel);
    }

    @Override
    public void registerBundleStartlevel(String i_symbolicName, int i_startLevel) {
        startLevelMap.put(i_symbolicName, i_startLevel);
    }

    @Override
    public void removeBundleStartLevel(String i_symbolicName) {
        startLevelMap.remove(i_symbolicName);
    }

    @Override
    public void setNextStartLevel(int i_nextStartLevel) {
        nextStartLevel.set(i_nextStartLevel);
    }

    @Override
    public void bundleChanged(BundleEvent i_bundleEvent) {

        // Only install, resolve and update events are handled. RESOLVED follows INSTALLED for the
        // same bundle, so its level is checked again.
        switch (i_bundleEvent.getType()) {
            case BundleEvent.RESOLVED :
            case BundleEvent.INSTALLED :
            case BundleEvent.UPDATED :
                Bundle l_bundle = i_bundleEvent.getBundle();
                String l_bundleSymbolicName = l_bundle.getSymbolicName();
                int l_startLevel = nextStartLevel.get();
                int l_oldStartLevel = getBundleStartLevel(l_bundle);
                Integer l_registeredStartlevel = startLevelMap.get(l_bundleSymbolicName);
                // Order of precedence: a registered level wins, then the Pulsar-StartLevel header,
                // then nextStartLevel.
                if (l_registeredStartlevel != null) {
                    logger.debug("[bundleChanged] bundle {}/{} has registered start level {}, this overrides current level {}, or header",
                            l_bundleSymbolicName, l_bundle.getVersion(), l_registeredStartlevel, l_startLevel);
                    l_startLevel = l_registeredStartlevel;
                } else {
                    String l_levelString = (String) l_bundle.getHeaders().get(HEADER_PULSAR_STARTLEVEL);
                    if (l_levelString != null) {
                        try {
                            // A bad header keeps the default level, and the debug line below then
                            // shows that default.
                            l_startLevel = Integer.parseInt(l_levelString);
                        } catch (NumberFormatException e) {
                            logger.warn("[bundleChanged] {} : wrong format of value for header {}. Should be an integer, was '{}'.", l_bundle.getSymbolicName(), HEADER_PULSAR_STARTLEVEL, l_levelString);
                        }
                        logger.debug("[[bundleChanged] bundle {}/{} has header {}: {}, this overrides current level",
                                l_bundle.getSymbolicName(), l_bundle.getVersion(),HEADER_PULSAR_STARTLEVEL, l_startLevel);
                    }
                }
                // The level is only set when it differs, so repeat events do not trigger more
                // start-level changes.
                if (l_oldStartLevel != l_startLevel) {
                    logger.debug("[bundleChanged] changing startlevel from {} to {} for bundle {}/{}",
                            l_oldStartLevel, l_startLevel, l_bundle.getSymbolicName(), l_bundle.getVersion());
                    setBundleStartLevel(l_bundle, l_startLevel);
                }
                // The fall-through into default is harmless because default is empty.
                default :
        }

    }

    private static int getBundleStartLevel(Bundle i_bundle) {

        // getBundleStartLevel does not null-check the adapt result, unlike setBundleStartLevel
        // below.
        BundleStartLevel l_startLevelObject = (BundleStartLevel) i_bundle
                .adapt(BundleStartLevel.class);
        return l_startLevelObject.getStartLevel();
    }

    private static void setBundleStartLevel(Bundle i_bundle, int i_startLevel) {

        BundleStartLevel l_startLevelObject = (BundleStartLevel) i_bundle
                .adapt(BundleStartLevel.class);
        if (l_startLevelObject == null) {
            throw new IllegalStateException("Bundle startlevel object "
                    + "could not " + "be accessed: "
                    + i_bundle.getSymbolicName());
        }
        l_startLevelObject.setStartLevel(i_startLevel);
    }

}
