// Stands in for the server's event of a report change.
package io.toro.integrate.core.event;

import io.toro.integrate.report.Report;

public record ReportEvent(Event event, Report report) implements IntegrateEvent {

    public enum Event { SAVED, DELETED }
}
