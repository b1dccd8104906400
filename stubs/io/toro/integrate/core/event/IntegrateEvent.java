// Stands in for an event that the server sends.
package io.toro.integrate.core.event;

public interface IntegrateEvent {
}
