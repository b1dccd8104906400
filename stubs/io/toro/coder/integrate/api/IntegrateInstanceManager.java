// Stands in for the IDE's instance manager; it hands the events of each instance's server to the handlers.
package io.toro.coder.integrate.api;

import io.toro.coder.integrate.api.event.CoderEventHandler;

import java.util.List;
import java.util.Optional;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = IntegrateInstanceManager.class)
public class IntegrateInstanceManager {

    @Reference
    private volatile List<CoderEventHandler> handlers;

    private final IntegrateInstanceStore store = new IntegrateInstanceStore((instance, event) -> handlers.stream()
            .filter(handler -> handler.support(event))
            .forEach(handler -> handler.handle(instance, event)));

    public IntegrateInstanceStore getIntegrateInstanceStore() {
        return store;
    }

    public Optional<IntegrateInstance> getApiFactoryFromPath(final String name) {
        return store.getInstances().stream()
                .filter(instance -> instance.getName().equals(name) && instance.isConnected())
                .findFirst();
    }
}
