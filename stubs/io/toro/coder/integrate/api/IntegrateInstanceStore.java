// Stands in for the IDE's store of server instances.
package io.toro.coder.integrate.api;

import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent.Change;
import io.toro.integrate.core.event.IntegrateEvent;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class IntegrateInstanceStore {

    private final Map<String, IntegrateInstance> instances = new ConcurrentHashMap<>();
    private final List<IntegrateInstanceListener> listeners = new CopyOnWriteArrayList<>();
    private final BiConsumer<IntegrateInstance, IntegrateEvent> dispatch;

    IntegrateInstanceStore(final BiConsumer<IntegrateInstance, IntegrateEvent> dispatch) {
        this.dispatch = dispatch;
    }

    public Collection<IntegrateInstance> getInstances() {
        return instances.values();
    }

    public void addIntegrateInstanceListener(final IntegrateInstanceListener listener) {
        listeners.add(listener);
    }

    public void connect(final String name) {
        final Change change = instances.containsKey(name) ? Change.CONNECTED : Change.ADDED;
        tell(change, instances.computeIfAbsent(name, key -> new IntegrateInstance(key, dispatch)), true);
    }

    public void disconnect(final String name) {
        Optional.ofNullable(instances.get(name)).ifPresent(instance -> tell(Change.DISCONNECTED, instance, false));
    }

    public void remove(final String name) {
        Optional.ofNullable(instances.remove(name)).ifPresent(instance -> tell(Change.REMOVED, instance, false));
    }

    private void tell(final Change change, final IntegrateInstance instance, final boolean connected) {
        instance.connected = connected;
        final IntegrateInstanceChangedEvent event = new IntegrateInstanceChangedEvent(change, instance);
        listeners.forEach(listener -> listener.handleChanges(event));
    }
}
