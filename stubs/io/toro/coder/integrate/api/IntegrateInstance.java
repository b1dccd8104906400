// Stands in for the IDE's server instance, which is also the API factory of its server.
package io.toro.coder.integrate.api;

import io.toro.integrate.client.ReportApi;
import io.toro.integrate.core.event.IntegrateEvent;

import java.util.function.BiConsumer;

public class IntegrateInstance {

    private final String name;
    private final ReportApi reportApi;
    volatile boolean connected;

    IntegrateInstance(final String name, final BiConsumer<IntegrateInstance, IntegrateEvent> dispatch) {
        this.name = name;
        this.reportApi = new ReportApi(event -> dispatch.accept(this, event));
    }

    public String getName() {
        return name;
    }

    public boolean isConnected() {
        return connected;
    }

    public ReportApi getReportApi() {
        return reportApi;
    }
}
