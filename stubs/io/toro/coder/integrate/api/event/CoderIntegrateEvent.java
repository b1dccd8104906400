// Stands in for the IDE's event of a server, with the instance that sent it.
package io.toro.coder.integrate.api.event;

import io.toro.coder.integrate.api.IntegrateInstance;

public class CoderIntegrateEvent<T> {

    private final IntegrateInstance instance;
    private final T event;

    public CoderIntegrateEvent(final IntegrateInstance instance, final T event) {
        this.instance = instance;
        this.event = event;
    }

    public IntegrateInstance getInstance() {
        return instance;
    }

    public T getEvent() {
        return event;
    }
}
