// Stands in for the IDE's event of a changed instance.
package io.toro.coder.integrate.api;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;

import java.util.List;

public class IntegrateInstanceChangedEvent {

    enum Change { ADDED, REMOVED, CONNECTED, DISCONNECTED }

    private final Change change;
    private final IntegrateInstance instance;

    IntegrateInstanceChangedEvent(final Change change, final IntegrateInstance instance) {
        this.change = change;
        this.instance = instance;
    }

    public List<IntegrateInstance> getAdded() {
        return of(Change.ADDED);
    }

    public List<IntegrateInstance> getRemoved() {
        return of(Change.REMOVED);
    }

    public List<IntegrateInstance> getConnected() {
        return of(Change.CONNECTED);
    }

    public List<IntegrateInstance> getDisconnected() {
        return of(Change.DISCONNECTED);
    }

    private List<IntegrateInstance> of(final Change wanted) {
        return change == wanted ? singletonList(instance) : emptyList();
    }
}
