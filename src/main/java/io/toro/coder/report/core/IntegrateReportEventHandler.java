/*
 * Turns report events raised by an Integrate instance into OSGi events. support accepts only
 * ReportEvent instances. handle wraps the instance and event in a CoderIntegrateEvent and posts it
 * asynchronously on topic "coder/integrate/report" under the key "data", which
 * IntegrateReportManagerImpl subscribes to.
 */
package io.toro.coder.report.core;

import com.google.common.collect.ImmutableMap;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.event.CoderEventHandler;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.integrate.core.event.IntegrateEvent;
import io.toro.integrate.core.event.ReportEvent;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
public class IntegrateReportEventHandler implements CoderEventHandler {

    @Reference
    private EventAdmin eventAdmin;

    @Override
    public boolean support(final IntegrateEvent event) {
        return event instanceof ReportEvent;
    }

    @Override
    public void handle(final IntegrateInstance integrateInstance, final IntegrateEvent event) {
        // The cast to ReportEvent is valid only when support returned true for the same event, so
        // callers must check support before calling handle.
        eventAdmin.postEvent(new Event("coder/integrate/report",
                ImmutableMap.of("data", new CoderIntegrateEvent(integrateInstance, (ReportEvent) event))));
    }
}
