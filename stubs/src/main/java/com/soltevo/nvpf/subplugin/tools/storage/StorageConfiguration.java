// Stand-in for the hosting framework's storage configuration: called members only.
package com.soltevo.nvpf.subplugin.tools.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

/**
 * The storage controllers configured for the plug-in, keyed by id. Changes made through
 * updateController are handed to the saver (which writes them back to where they came from) and
 * then reported to the listeners with controllersUpdated; controllers added or deleted are
 * reported with controllersAdded and controllersDeleted (kept in memory only). Reports go out in order on one
 * background thread, so a listener that updates the configuration from inside its own work is
 * not called back re-entrantly.
 */
public class StorageConfiguration {
    private static final Logger logger = Logger.getLogger(StorageConfiguration.class);

    private final Map<String, ControllerConfiguration> controllers = new LinkedHashMap<String, ControllerConfiguration>();
    private final List<StorageConfigurationListener> listeners = new CopyOnWriteArrayList<StorageConfigurationListener>();
    private final Consumer<Collection<ControllerConfiguration>> saver;
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "StorageConfigurationNotifier");
        t.setDaemon(true);
        return t;
    });

    public StorageConfiguration(Collection<ControllerConfiguration> configs,
            Consumer<Collection<ControllerConfiguration>> saver) {
        for (ControllerConfiguration c : configs) {
            controllers.put(c.getId(), c);
        }
        this.saver = saver;
    }

    public void addListener(StorageConfigurationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The configuration of the controller, or null when none has that id. */
    public synchronized ControllerConfiguration getController(String id) {
        return controllers.get(id);
    }

    public synchronized Collection<ControllerConfiguration> getControllers() {
        return new ArrayList<ControllerConfiguration>(controllers.values());
    }

    public void updateController(String id, UsageControls usageControls) {
        synchronized (this) {
            require(id).setUsageControls(usageControls);
            save();
        }
        fireUpdated(id);
    }

    public void updateController(String id, VolumeWrapperPolicy volumeWrapperPolicy) {
        synchronized (this) {
            require(id).setVolumeWrapperPolicy(volumeWrapperPolicy);
            save();
        }
        fireUpdated(id);
    }

    /** A controller the user added: kept, then reported with controllersAdded. */
    public void addController(ControllerConfiguration config) {
        synchronized (this) {
            controllers.put(config.getId(), config);
        }
        fire(l -> l.controllersAdded(Collections.singleton(config.getId())), config.getId());
    }

    /** A controller the user removed: dropped, then reported with controllersDeleted. */
    public void deleteController(String id) {
        synchronized (this) {
            require(id);
            controllers.remove(id);
        }
        fire(l -> l.controllersDeleted(Collections.singleton(id)), id);
    }

    /** The framework, once up, tells its listeners every controller with allControllers. */
    public void notifyAllControllers() {
        Collection<ControllerConfiguration> all = getControllers();
        fire(l -> l.allControllers(all), "all");
    }

    private ControllerConfiguration require(String id) {
        ControllerConfiguration c = controllers.get(id);
        if (c == null) {
            throw new IllegalArgumentException("No controller configured with id " + id);
        }
        return c;
    }

    private void save() {
        if (saver != null) {
            saver.accept(new ArrayList<ControllerConfiguration>(controllers.values()));
        }
    }

    private void fireUpdated(String id) {
        fire(l -> l.controllersUpdated(Collections.singleton(id)), id);
    }

    private void fire(Consumer<StorageConfigurationListener> report, String id) {
        for (StorageConfigurationListener l : listeners) {
            notifier.execute(() -> {
                try {
                    report.accept(l);
                } catch (RuntimeException e) {
                    logger.error("Listener failed on change of " + id, e);
                }
            });
        }
    }
}
