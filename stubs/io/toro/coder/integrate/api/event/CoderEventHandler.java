// Stands in for the IDE's handler of the events that a server sends.
package io.toro.coder.integrate.api.event;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.integrate.core.event.IntegrateEvent;

public interface CoderEventHandler {

    boolean support(IntegrateEvent event);

    void handle(IntegrateInstance integrateInstance, IntegrateEvent event);
}
