/*
 * Integration tests that start the OSGi framework once, record the projectName of every
 * coder/integrate/report/changed event, and drive the IntegrateReportManager service against
 * instances connected through the shared store. Writes made through an instance's ReportApi reach
 * the manager only by event, so tests poll with await until its list or CHANGED catches up. The
 * framework, store and CHANGED are shared by all tests, so most tests use their own instance name.
 */
package io.toro.coder.report.core;

import static io.toro.coder.host.CoderHost.service;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.toro.coder.host.CoderHost;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.event.CoderEventHandler;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.coder.report.api.IntegrateReportManager;
import io.toro.integrate.client.ReportApi;
import io.toro.integrate.core.event.IntegrateEvent;
import io.toro.integrate.core.event.ReportEvent;
import io.toro.integrate.report.Report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

public class IntegrateReportIT {

    /**
     * Filled on the event delivery thread and drained by tests, hence a concurrent list; each
     * remove inside await consumes one notice, so a leftover notice for a name can satisfy a later
     * wait for it.
     */
    private static final List<Object> CHANGED = new CopyOnWriteArrayList<>();
    private static IntegrateInstanceStore store;
    private static IntegrateReportManager reports;

    @BeforeClass
    public static void start() throws Exception {
        CoderHost.start().getBundleContext().registerService(EventHandler.class,
                event -> CHANGED.add(event.getProperty("projectName")),
                new Hashtable<>(singletonMap("event.topics", "coder/integrate/report/changed")));
        store = service(IntegrateInstanceManager.class).getIntegrateInstanceStore();
        reports = service(IntegrateReportManager.class);
    }

    /**
     * postEvent delivers asynchronously, so callers wait on CHANGED instead of asserting straight
     * after posting.
     */
    private static void post(final String topic, final String key, final Object value) throws Exception {
        service(EventAdmin.class).postEvent(new Event(topic, singletonMap(key, value)));
    }

    /**
     * Connecting comes first because the lookup by name only matches connected instances; get()
     * throws if none matched.
     */
    private static ReportApi connect(final String name) throws InterruptedException {
        store.connect(name);
        return service(IntegrateInstanceManager.class).getApiFactoryFromPath(name).get().getReportApi();
    }

    /**
     * Checks every 100 ms and fails once the condition is still false after 100 sleeps, about ten
     * seconds; the condition runs once per check, so side effects such as CHANGED.remove happen
     * each time.
     */
    private static void await(final BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertTrue(tries < 100);
            Thread.sleep(100);
        }
    }

    /**
     * Saves through the server's API rather than the manager, so the report reaches the manager's
     * list only by event.
     */
    private static Report cached(final String name) throws Exception {
        final Report report = connect(name).saveReportAsync(new Report(null, name));
        await(() -> reports.getReports(name).contains(report));
        return report;
    }

    @Test
    public void forwardsOnlyReportEvents() throws Exception {
        assertFalse(service(CoderEventHandler.class).support(new IntegrateEvent() { }));
        connect("forward").saveReportAsync(new Report(null, "a"));
        await(() -> CHANGED.remove("forward"));
    }

    @Test
    public void cachesConnectedInstancesOnActivation() throws Exception {
        final ServiceComponentRuntime runtime = service(ServiceComponentRuntime.class);
        final ComponentDescriptionDTO component = runtime.getComponentDescriptionDTO(
                FrameworkUtil.getBundle(IntegrateReportManagerImpl.class), IntegrateReportManagerImpl.class.getName());
        // getValue blocks until the component is disabled, so the save below happens while the
        // manager cannot receive its event.
        runtime.disableComponent(component).getValue();
        final Report report = connect("early").saveReportAsync(new Report(null, "early"));
        runtime.enableComponent(component).getValue();
        // Fetched again because the disabled component's service went away; the report can only
        // appear if activation loads instances that are already connected.
        reports = service(IntegrateReportManager.class);
        await(() -> reports.getReports("early").contains(report));
    }

    @Test
    public void dropsAndRecachesOnInstanceChanges() throws Exception {
        final Report report = cached("follow");
        store.disconnect("follow");
        // Checked without waiting: the reports must be gone as soon as disconnect returns.
        assertTrue(reports.getReports("follow").isEmpty());
        connect("follow");
        await(() -> reports.getReports("follow").contains(report));
        store.remove("follow");
        assertTrue(reports.getReports("follow").isEmpty());
    }

    @Test
    public void removesADeletedReportWithoutFetching() throws Exception {
        final Report report = connect("apply").saveReportAsync(new Report(null, "apply"));
        // Consumes the save's notice, so the next wait passes only on the one caused by the posted
        // deletion.
        await(() -> CHANGED.remove("apply"));
        // The report stays on the server, so an empty list shows the manager applied the DELETED
        // event instead of fetching again.
        post("coder/integrate/report", "data", new CoderIntegrateEvent<>(service(IntegrateInstanceManager.class)
                .getApiFactoryFromPath("apply").get(), new ReportEvent(ReportEvent.Event.DELETED, report)));
        await(() -> CHANGED.remove("apply"));
        assertTrue(reports.getReports("apply").isEmpty());
    }

    @Test
    public void refreshesOnRequestAnEmptyInstanceOrOneWithoutApi() throws Exception {
        connect("refresh");
        post("coder/integrate/report/refresh", "projectName", "refresh");
        await(() -> CHANGED.remove("refresh"));
        // A name that was never connected must still produce a changed notice.
        post("coder/integrate/report/refresh", "projectName", "nobody");
        await(() -> CHANGED.remove("nobody"));
    }

    @Test
    public void listsAllReportsInOnePage() throws Exception {
        assertTrue(reports.getReports("nobody").isEmpty());
        final ReportApi server = connect("list");
        // One more than the page of ten that ReportApi.getReports() asks for, so the wait ends
        // only if the manager reads past that size.
        for (int i = 0; i < 11; i++) {
            server.saveReportAsync(new Report(null, "list"));
        }
        await(() -> reports.getReports("list").size() == 11);
    }

    @Test
    public void findsAReportById() throws Exception {
        final Report report = cached("find");
        assertEquals(report, reports.getReportById("find", report.id()).get());
    }

    @Test
    public void savesAReport() throws Exception {
        final ReportApi server = connect("save");
        final Report saved = reports.saveReport("save", new Report(null, "a"));
        // No wait: saveReport must finish on the server before returning, and what it returns must
        // equal the stored report.
        assertEquals(List.of(saved), server.getReports().getContent());
        assertNull(reports.saveReport("nobody", saved));
    }

    @Test
    public void savesAReportFromAStream() throws Exception {
        final ReportApi server = connect("page");
        reports.saveReportPage("page", new ByteArrayInputStream(new byte[0]));
        assertEquals(1, server.getReports().getTotalElements());
    }

    @Test
    public void deletesAReport() throws Exception {
        final ReportApi server = connect("delete");
        reports.deleteReport("delete", server.saveReportAsync(new Report(null, "a")));
        assertEquals(0, server.getReports().getTotalElements());
    }

    @Test
    public void importsAReport() throws Exception {
        final ReportApi server = connect("import");
        reports.importReport("import", File.createTempFile("report", ".txt"));
        assertEquals(1, server.getReports().getTotalElements());
    }

    @Test
    public void exportsAReportAndNamesItOnFailure() throws Exception {
        final Report report = connect("export").saveReportAsync(new Report(null, "a"));
        final File file = File.createTempFile("report", ".txt");
        reports.exportReport("export", report, file);
        // One byte, matching the name "a" that the server writes as the report's text.
        assertEquals(1, file.length());
        final PrintStream standardError = System.err;
        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // A failed export is expected on standard error rather than thrown; autoflush puts each
        // println into the buffer.
        System.setErr(new PrintStream(errors, true));
        // Id none is not on the server, so this export fails, and the message must name the report
        // by its name.
        reports.exportReport("export", new Report("none", "ghost"), file);
        System.setErr(standardError);
        assertTrue(errors.toString().contains("Integrate Report 'ghost'"));
    }
}
