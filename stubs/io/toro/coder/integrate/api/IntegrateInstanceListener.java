// Stands in for the IDE's listener of instance changes.
package io.toro.coder.integrate.api;

public interface IntegrateInstanceListener {

    void handleChanges(IntegrateInstanceChangedEvent event);
}
