/*
 * Keeps a per-instance cache of reports keyed by instance name, and sends report actions to each
 * instance's report API through jobs. The cache is filled at activation for connected instances,
 * dropped on disconnect or removal, and refilled on add or connect. It is also updated from report
 * events posted by IntegrateReportEventHandler and from refresh requests, and each such update
 * then posts "coder/integrate/report/changed" with the instance name as "projectName". Save,
 * delete, import and export each have a sync and an async form sharing one private helper that
 * passes the flag to the UI job runner. Cache fills run as background jobs, so getReports returns
 * an empty list for an instance until its first fill has stored a list.
 */
package io.toro.coder.report.core;

import static io.toro.coder.job.AbstractCoderJob.createFutureJob;
import static io.toro.coder.job.AbstractCoderJob.createSimpleJob;
import static java.util.Collections.emptyList;

import com.google.common.collect.Iterables;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.report.api.IntegrateReportManager;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.event.ReportEvent;
import io.toro.integrate.report.Report;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * The default implementation of {@link IntegrateReportManager} interface.
 * This implementation provide 2 functionalities:
 * <ul>
 *     <li>Maintain local cache of Integrate Reports and provide APIs to access, search reports of an integrate instance.</li>
 *     <li>Provide APIs to perform relevant actions on Integrate Reports.</li>
 * </ul>
 */

@Component(service = {IntegrateReportManager.class, EventHandler.class},
        property = {
                "event.topics=coder/integrate/report",
                "event.topics=coder/integrate/report/*"
        },
        immediate = true)
public class IntegrateReportManagerImpl implements IntegrateReportManager, EventHandler, IntegrateInstanceListener {

    // Job name shared by every cache-filling job started in this class.
    private final static String MSG_CACHING = "Caching Integrate Reports";

    @Reference
    private IntegrateInstanceManager instanceManager;

    @Reference
    private EventAdmin eventBroker;

    // Maps instance name to its cached reports, each list a CopyOnWriteArrayList from
    // retrieveReports so removals and concurrent reads don't clash; it stays null until init runs.
    private ConcurrentMap<String, List<Report>> reportCache;

    @Activate
    public void init() {
        reportCache = new ConcurrentHashMap<>();
        // The map must exist before the listener is registered, since handleChanges writes to it
        // as soon as changes arrive.
        instanceManager.getIntegrateInstanceStore().addIntegrateInstanceListener(this);

        // Cache the reports of all connected Integrate Instances on activation
        CoderJobRunner.getInstance().runJob(MSG_CACHING, createSimpleJob(monitor -> {
            // Only connected instances are fetched here; others enter the cache later through
            // handleChanges when they are added or connected.
            List<String> instances = instanceManager.getIntegrateInstanceStore().getInstances().stream()
                    .filter(IntegrateInstance::isConnected)
                    .map(IntegrateInstance::getName)
                    .collect(Collectors.toList());

            cacheReports(instances);
        }));
    }

    // Drop or re-cache reports of Integrate Instances when they are changed.
    @Override
    public void handleChanges(final IntegrateInstanceChangedEvent event) {
        // Removal runs at once on the calling thread, unlike caching, which runs as a job;
        // removing a name with no entry does nothing.
        Iterables.concat(event.getDisconnected(), event.getRemoved())
                .forEach(instance -> reportCache.remove(instance.getName()));

        // Skips starting a job when the change only contains removals or disconnections.
        if (!event.getAdded().isEmpty() || !event.getConnected().isEmpty()) {
            CoderJobRunner.getInstance().runJob(MSG_CACHING, createSimpleJob(monitor -> {
                // A name present in both the added and connected lists is fetched twice, and the
                // second put replaces the first.
                List<String> instances = Stream.of(event.getAdded(), event.getConnected())
                        .flatMap(Collection::stream)
                        .map(IntegrateInstance::getName)
                        .collect(Collectors.toList());

                cacheReports(instances);
            }));
        }
    }

    // Update the cache when a report is changed or a refresh is requested.
    @Override
    public void handleEvent(final Event event) {
        if ("coder/integrate/report".equals(event.getTopic())) {
            // Raw cast that relies on the publisher storing a CoderIntegrateEvent holding a
            // ReportEvent under "data", as IntegrateReportEventHandler does.
            CoderIntegrateEvent<ReportEvent> coderEvent = (CoderIntegrateEvent) event.getProperty("data");
            final String instanceName = coderEvent.getInstance().getName();
            final ReportEvent reportEvent = coderEvent.getEvent();
            // A deletion is applied directly to the cached list without asking the instance, so
            // the changed event is posted at once; any other report event refetches all reports of
            // that instance in a job and posts the changed event only after the new list is
            // stored.
            if (ReportEvent.Event.DELETED.equals(reportEvent.event())) {
                removeCacheReport(instanceName, reportEvent.report());
                eventBroker.postEvent(new Event("coder/integrate/report/changed",
                        Collections.singletonMap("projectName", instanceName)));
            } else {
                CoderJobRunner.getInstance().runJob(MSG_CACHING, createSimpleJob(monitor -> {
                    cacheReports(Collections.singletonList(instanceName));
                    eventBroker.postEvent(new Event("coder/integrate/report/changed",
                            Collections.singletonMap("projectName", instanceName)));
                }));
            }
        } else if ("coder/integrate/report/refresh".equals(event.getTopic()) && event.containsProperty("projectName")) {
            // Refresh requests lacking "projectName" fail the condition above and are ignored; a
            // valid one refetches that instance just like a non-delete report event.
            String instanceName = (String) event.getProperty("projectName");
            CoderJobRunner.getInstance().runJob(MSG_CACHING, createSimpleJob(monitor -> {
                cacheReports(Collections.singletonList(instanceName));
                eventBroker.postEvent(new Event("coder/integrate/report/changed",
                        Collections.singletonMap("projectName", instanceName)));
            }));
        }
    }

    // Remove a report from cache.
    private void removeCacheReport(final String instanceName, final Report removedReport) {
        // If the instance has no cached list, the deletion is ignored; the match uses Report's
        // equals.
        Optional.ofNullable(reportCache.get(instanceName))
                .ifPresent(reports -> reports.remove(removedReport));
    }

    @Override
    public List<Report> getReports(final String integrateInstanceName) {
        // Returns the cached list itself rather than a copy, so callers see later removals; an
        // uncached name gives an immutable empty list.
        return reportCache.getOrDefault(integrateInstanceName, emptyList());
    }

    @Override
    public Optional<Report> getReportById(final String integrateInstanceName, final String id) {
        final List<Report> reports = getReports(integrateInstanceName);
        // The id must be non-null whenever reports exist, since id.equals is called on it; an
        // empty list short-cuts to an empty result.
        if (!reports.isEmpty()) {
            return reports.stream().filter(report -> id.equals(report.id())).findFirst();
        }
        return Optional.empty();
    }

    @Override
    public Report saveReport(final String integrateInstanceName, final Report report) {
        return saveReport(integrateInstanceName, report, true);
    }

    @Override
    public void saveReportAsync(final String integrateInstanceName, final Report report) {
        saveReport(integrateInstanceName, report, false);
    }

    private Report saveReport(final String integrateInstanceName, final Report report, final boolean sync) {
        // Optional.get throws NoSuchElementException inside the job when the name has no API
        // factory.
        final CoderJob<Report> job = createFutureJob(monitor -> instanceManager.getApiFactoryFromPath(integrateInstanceName)
                .map(factory -> factory.getReportApi().saveReportAsync(report))
                .get());
        // When sync is true the caller waits for the job, which is what lets the public saveReport
        // return the saved report from getResult; saveReportAsync discards the return value.
        CoderUIJobRunner.getInstance().runUIJob(String.format("Saving Report '%s'", report.name()), null, job, sync);
        return job.getResult();
    }

    @Override
    public void saveReportPage(final String integrateInstanceName, final InputStream inputStream) {
        saveReport(integrateInstanceName, inputStream, true);
    }

    @Override
    public void saveReportPageAsync(final String integrateInstanceName, final InputStream inputStream) {
        saveReport(integrateInstanceName, inputStream, false);
    }

    private void saveReport(final String integrateInstanceName, final InputStream inputStream, final boolean sync) {
        // Overloads saveReport by parameter type; if the name has no API factory nothing is sent
        // and no error is raised.
        CoderUIJobRunner.getInstance().runUIJob("Saving Report", null,
                createSimpleJob(monitor -> instanceManager.getApiFactoryFromPath(integrateInstanceName)
                        .ifPresent(factory -> factory.getReportApi().saveReport(inputStream))), sync);
    }

    @Override
    public void deleteReport(final String integrateInstanceName, final Report report) {
        deleteReport(integrateInstanceName, report, true);
    }

    @Override
    public void deleteReportAsync(final String integrateInstanceName, final Report report) {
        deleteReport(integrateInstanceName, report, false);
    }

    private void deleteReport(final String integrateInstanceName, final Report report, final boolean sync) {
        // Only the instance is asked to delete; the cache is not touched here and changes only
        // through handleEvent or handleChanges.
        CoderUIJobRunner.getInstance().runUIJob(String.format("Deleting Report '%s'", report.name()), null,
                createSimpleJob(monitor -> instanceManager.getApiFactoryFromPath(integrateInstanceName)
                        .ifPresent(factory -> factory.getReportApi().deleteReportById(report.id()))), sync);
    }

    @Override
    public void importReport(final String integrateInstanceName, final File file) {
        importReport(integrateInstanceName, file, true);
    }

    @Override
    public void importReportAsync(final String integrateInstanceName, final File file) {
        importReport(integrateInstanceName, file, false);
    }

    private void importReport(final String integrateInstanceName, final File file, final boolean sync) {
        // The file is handed to the report API as is; a missing API factory makes the job a no-op.
        CoderUIJobRunner.getInstance().runUIJob("Importing Report", null,
                createSimpleJob(monitor -> instanceManager.getApiFactoryFromPath(integrateInstanceName)
                        .ifPresent(factory -> factory.getReportApi().importReport(file))), sync);
    }

    @Override
    public void exportReport(final String integrateInstanceName, final Report report, final File destinationFile) {
        exportReport(integrateInstanceName, report, destinationFile, true);
    }

    @Override
    public void exportReportAsync(final String integrateInstanceName, final Report report, final File destinationFile) {
        exportReport(integrateInstanceName, report, destinationFile, false);
    }

    private void exportReport(final String integrateInstanceName, final Report report, final File destinationFile,
                              final boolean sync) {
        CoderUIJobRunner.getInstance().runUIJob(String.format("Exporting Report '%s'", report.name()), null,
                createSimpleJob(monitor -> instanceManager.getApiFactoryFromPath(integrateInstanceName)
                        .ifPresent(factory -> {
                            // Opening the stream creates or truncates the destination before the
                            // API call, so a failed export can leave an empty or partial file;
                            // try-with-resources still closes it.
                            try (OutputStream out = Files.newOutputStream(destinationFile.toPath())) {
                                factory.getReportApi().exportReport(report.id(), out);
                            } catch (Exception e) {
                                // Any failure, checked or not, is rethrown as a RuntimeException
                                // naming the report, since the lambda cannot throw checked
                                // exceptions.
                                throw new RuntimeException(String.format("Failed to export Integrate Report '%s'",
                                        report.name()), e);
                            }
                        })), sync);
    }

    // Cache Integrate Reports of Integrate Instances.
    private void cacheReports(final List<String> integrateInstanceNames) {
        for (String integrateInstanceName : integrateInstanceNames) {
            // put replaces the whole list, so a list obtained earlier from getReports keeps its
            // old contents.
            reportCache.put(integrateInstanceName, retrieveReports(integrateInstanceName));
        }
    }

    private List<Report> retrieveReports(final String integrateInstanceName) {
        // A name without an API factory gets an empty list stored, so getReports returns an empty
        // mutable list instead of the immutable default.
        return instanceManager.getApiFactoryFromPath(integrateInstanceName)
                .map(factory -> {
                    // This first call uses the default page only to read the total count of
                    // reports.
                    int total = (int) factory.getReportApi().getReports().getTotalElements();
                    if (total == 0) { // request a page of at least one element
                        total = 1;
                    }
                    // The second call fetches all reports in one page sized to that total, e.g. 37
                    // reports gives Pageable.create(0, 37). A CopyOnWriteArrayList copy lets
                    // removeCacheReport remove from it.
                    return new CopyOnWriteArrayList<>(factory.getReportApi().getReports(Pageable.create(0, total)).getContent());
                })
                .orElse(new CopyOnWriteArrayList<>());
    }
}
